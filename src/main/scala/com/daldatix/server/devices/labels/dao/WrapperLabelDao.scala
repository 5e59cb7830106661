/*
 * Decorates another LabelsDao and forwards every write and lookup to it. When the flag is true,
 * read results are narrowed so that only user labels and unique device labels remain. Narrowing
 * happens after the inner dao returns, so its query still runs and hidden rows are dropped in
 * memory. The exception is getSystemByName, which skips the inner dao entirely. The flag is fixed
 * at construction, so one instance either always filters or never does.
 */
package com.daldatix.server.devices.labels.dao

import com.daldatix.apidata.server.models.{Label, NonUniqueLabel, SystemLabel, UniqueDeviceLabel, UserLabel}
import com.daldatix.server.common.data.DataException
import scalikejdbc.DBSession

// Delegates to another dao; when filterSystemLabels is set, system labels are hidden from reads.
class WrapperLabelDao(labelDao: LabelsDao, filterSystemLabels: Boolean) extends LabelsDao {
  override def createUnique(deviceId: String)(implicit session: DBSession): Long = labelDao.createUnique(deviceId)

  override def createUserLabel(name: String)(implicit session: DBSession): Long = labelDao.createUserLabel(name)

  override def createSystemLabel(name: String)(implicit session: DBSession): Long = labelDao.createSystemLabel(name)

  /**
   * This is an allowlist rather than a blocklist: only UserLabel and UniqueDeviceLabel pass, so
   * SystemLabel and any other Label subtype become None. get and getBulk use it, but the other
   * readers repeat their allowlists inline in collect, so those must be kept in step.
   */
  private def filterSystemLabel(label: Label): Option[Label] = {
    label match {
      case userLabel:UserLabel => Some(userLabel)
      case uniqueLabel:UniqueDeviceLabel => Some(uniqueLabel)
      case _ => None
    }
  }

  override def get(id: Long)(implicit session: DBSession): Option[Label] = {
    if (filterSystemLabels) {
      // A hidden label and an unknown id both yield None, so callers cannot tell them apart.
      labelDao.get(id).flatMap(label => filterSystemLabel(label))
    } else {
      labelDao.get(id)
    }
  }

  override def getBulk(ids: Set[Long])(implicit session: DBSession): Set[Label] = {
    if (filterSystemLabels) {
      // The set can shrink: for ids {1, 2, 3} where 2 is a system label, only two labels come
      // back.
      labelDao.getBulk(ids).flatMap(label => filterSystemLabel(label))
    } else {
      labelDao.getBulk(ids)
    }
  }

  override def getAllNonUnique()(implicit session: DBSession): Set[NonUniqueLabel] = {
    if (filterSystemLabels) {
      labelDao.getAllNonUnique().collect { case userLabel: UserLabel => userLabel }
    } else {
      labelDao.getAllNonUnique()
    }
  }

  override def getAll()(implicit session: DBSession): Set[Label] = {
    if (filterSystemLabels) {
      labelDao.getAll().collect {
        case userLabel: UserLabel => userLabel
        case uniqueDeviceLabel: UniqueDeviceLabel => uniqueDeviceLabel
      }
    } else {
      labelDao.getAll()
    }
  }

  override def getNonUniqueByName(name: String)(implicit session: DBSession): Option[NonUniqueLabel] = {
    if (filterSystemLabels) {
      labelDao.getNonUniqueByName(name).collect { case userLabel: UserLabel => userLabel }
    } else {
      labelDao.getNonUniqueByName(name)
    }
  }

  override def getSystemByName(name: String)(implicit session: DBSession): Option[SystemLabel] = {
    if (filterSystemLabels) {
      // Answers None without querying the inner dao at all.
      None
    } else {
      labelDao.getSystemByName(name)
    }
  }

  /**
   * This is forwarded unfiltered because its result type is already a user label, as with the
   * unique-label lookups.
   */
  override def getUserByName(name: String)(implicit session: DBSession): Option[UserLabel] = labelDao.getUserByName(name)

  override def getUniqueOfDevice(deviceId: String)(implicit session: DBSession): Option[UniqueDeviceLabel] = labelDao.getUniqueOfDevice(deviceId)

  override def getNonUniqueOfDevices(deviceIds: Seq[String])(implicit session: DBSession): Map[String, List[NonUniqueLabel]] = {
    if (filterSystemLabels) {
      // mapValues gives a lazy view, so the collect runs again each time a value is read. A device
      // whose labels are all system labels keeps its key with an empty list.
      labelDao.getNonUniqueOfDevices(deviceIds).mapValues { value =>
        value.collect {
          case userLabel: UserLabel => userLabel
        }
      }

    } else {
      labelDao.getNonUniqueOfDevices(deviceIds)
    }
  }

  override def getNonUniquesOfDevice(deviceId: String)(implicit session: DBSession): Set[NonUniqueLabel] = {
    if (filterSystemLabels) {
      labelDao.getNonUniquesOfDevice(deviceId).collect { case userLabel: UserLabel => userLabel }
    } else {
      labelDao.getNonUniquesOfDevice(deviceId)
    }
  }

  /**
   * Writes ignore the flag, so a label hidden from reads can still be renamed, associated or
   * deleted through this wrapper by its id.
   */
  override def rename(id: Long, newName: String)(implicit session: DBSession): Unit = labelDao.rename(id, newName)

  override def associateDevice(labelId: Long, deviceId: String)(implicit session: DBSession): Unit = labelDao.associateDevice(labelId, deviceId)

  override def disassociateDevice(labelId: Long, deviceId: String)(implicit session: DBSession): Boolean = labelDao.disassociateDevice(labelId, deviceId)

  override def disassociateAllDevices()(implicit session: DBSession): Unit = labelDao.disassociateAllDevices()

  override def delete(labelId: Long)(implicit session: DBSession): Unit = labelDao.delete(labelId)

  override def deleteUniqueOfDevice(deviceId: String)(implicit session: DBSession): Unit = labelDao.deleteUniqueOfDevice(deviceId)

  override def deleteAllUniques()(implicit session: DBSession): Unit = labelDao.deleteAllUniques()

  override def getUniqueOfDevices(deviceIds: Seq[String])(implicit session: DBSession): Seq[UniqueDeviceLabel] = labelDao.getUniqueOfDevices(deviceIds)
}
