/*
 * Declares persistence operations for device backup schedules, each tied to device ids and label
 * ids and yielding DeviceBackupConfiguration records.
 */
package com.daldatix.server.backup.device.dao

import com.daldatix.apidata.schedule.Schedule
import com.daldatix.server.backup.device.DeviceBackupConfiguration
import scalikejdbc.{AutoSession, DBSession}

trait BackupScheduleDao {
  /**
   * Each method's implicit DBSession defaults to AutoSession; passing an explicit session lets
   * callers run several calls in one transaction.
   */
  def create(name: String, schedule: Schedule, deviceIds: Seq[String], labelIds: Seq[Long], enabled: Boolean)(implicit session: DBSession = AutoSession): DeviceBackupConfiguration
  def update(scheduleId: Long, name: String, schedule: Schedule, deviceIds: Seq[String], labelIds: Seq[Long], enabled: Boolean)(implicit session: DBSession = AutoSession): Boolean
  def delete(scheduleId: Long)(implicit session: DBSession = AutoSession): Boolean
  def find(scheduleId: Long)(implicit session: DBSession = AutoSession): Option[DeviceBackupConfiguration]
  def listAll()(implicit session: DBSession = AutoSession): List[DeviceBackupConfiguration]
}
