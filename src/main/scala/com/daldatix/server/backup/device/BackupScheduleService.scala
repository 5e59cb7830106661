/*
 * Connects the backup configuration DAO to the backup gateway. Create, update and delete go to the
 * DAO first, and the gateway is told of the change only after the DAO returns success. Updates lay
 * a partial patch over the stored values. Reads pass straight through to the DAO.
 */
package com.daldatix.server.backup.device

import com.daldatix.server.backup.device.dao.BackupScheduleDao
import com.daldatix.apidata.backup.dto.services.BackupConfigurationPatchDTO
import com.daldatix.apidata.schedule.Schedule
import com.daldatix.server.backup.device.BackupConfigurationDTOConverter._
import scalikejdbc.DB

class BackupScheduleService(backupScheduleDao: BackupScheduleDao, backupGateway: BackupGateway) {

  /**
   * Returns the DAO's result. Deleting an unknown id gives false and sends nothing to the gateway.
   */
  def delete(scheduleId: Long): Boolean = {
    val isDeleted = backupScheduleDao.delete(scheduleId)
    if (isDeleted) {
      backupGateway.execute(_.configurationsDeleted(Set(scheduleId)))
    }
    isDeleted
  }

  /**
   * Returns None when no configuration has this id; otherwise Some of whether the write succeeded.
   * Each patch field left None keeps its current value. For example, a patch holding only enabled
   * = Some(false) rewrites the name, schedule, devices and labels unchanged.
   */
  def update(scheduleId: Long, patchSchedule: BackupConfigurationPatchDTO) = {
    backupScheduleDao.find(scheduleId).map(currentBackupSchedule => {
      val (currentDevices, currentLabels) = currentBackupSchedule.unzipLabels

      val updatedName = patchSchedule.name.getOrElse(currentBackupSchedule.name)
      val updatedSchedule = patchSchedule.schedule.getOrElse(currentBackupSchedule.schedule)
      val updatedDevices = patchSchedule.devices.getOrElse(currentDevices.map(_.deviceId))
      val updatedLabels = patchSchedule.labels.getOrElse(currentLabels.map(_.id))
      val updatedEnabled = patchSchedule.enabled.getOrElse(currentBackupSchedule.enabled)

      val isUpdated = DB localTx { implicit session => backupScheduleDao.update(scheduleId, updatedName, updatedSchedule, updatedDevices, updatedLabels, updatedEnabled) }
      // Re-reads the row after the transaction, so the gateway receives the configuration as
      // stored rather than as built from the patch.
      if (isUpdated) backupScheduleDao.find(scheduleId).foreach((deviceBackupConfiguration: DeviceBackupConfiguration)=>
        backupGateway.execute(_.configurationsUpdated(deviceBackupConfiguration.toServiceDto)))
      isUpdated
    })
  }

  def create(name: String, schedule: Schedule, devices: Seq[String], labels: Seq[Long], enabled: Boolean): DeviceBackupConfiguration = {
    // One transaction, so a device id or label the DAO rejects leaves no schedule behind.
    val backupSchedule = DB localTx { implicit session => backupScheduleDao.create(name, schedule, devices, labels, enabled) }
    backupGateway.execute(_.configurationsCreated(Set(backupSchedule.toServiceDto)))
    backupSchedule
  }

  def find(scheduleId: Long): Option[DeviceBackupConfiguration] = backupScheduleDao.find(scheduleId)

  /**
   * Only configurations with an empty label list are removed. Each one goes through delete so the
   * gateway is notified, and id.get requires listed configurations to have ids.
   */
  def deleteBackupsWithoutLabels(): Unit = {
    backupScheduleDao.listAll() foreach (backup => if (backup.labels.size == 0) delete(backup.id.get))
  }

  def listAll() = backupScheduleDao.listAll
}
