/*
 * Manages device labels through LabelsDao: user labels that callers name and edit, system labels
 * under the reserved "system-" prefix that the service assigns from device tags, and a unique
 * label per device. Association, disassociation, user-label creation and deletion each append an
 * insight record after their DAO call. User-label creation turns non-fatal errors into None. The
 * get-or-create paths recover from DataException by reading the label back by name.
 */
package com.daldatix.server.devices.labels

import com.daldatix.apidata.server.models._
import com.daldatix.apidata.device.Device
import com.daldatix.server.common.data.DataException
import com.daldatix.server.devices.labels.dao.LabelsDao
import com.daldatix.server.insight.InsightLabelData
import com.daldatix.utils.common.insight.InsightsLogger

import scala.util.control.NonFatal

class LabelsService(dao: LabelsDao, insightsLogger: InsightsLogger) {

  private val SYSTEM_LABEL_PREFIX: String = "system-"
  private val ALL_LABEL_NAME: String = SYSTEM_LABEL_PREFIX + "all"

  def createUnique(deviceId: String): Long = dao.createUnique(deviceId)

  private def associateDevices(labelId: Long, deviceIds: Set[String]): Unit = deviceIds.foreach(associateDevice(labelId, _))

  def associateDevice(labelId: Long, deviceId: String): Unit = {
    dao.associateDevice(labelId, deviceId)
    insightsLogger.append(InsightLabelData.associate(labelId, deviceId))
  }

  private def disassociateDevices(labelId: Long, deviceIds: Set[String]): Unit = deviceIds.foreach(disassociateDevice(labelId, _))

  def disassociateDevice(labelId: Long, deviceId: String): Unit = {
    dao.disassociateDevice(labelId, deviceId)
    insightsLogger.append(InsightLabelData.disassociate(labelId, deviceId))
  }

  /**
   * Non-unique labels only lose this device, while the device's unique label is deleted outright
   * through delete, which also logs it.
   */
  def disassociateOrRemoveLabelsByDevice(deviceId: String) = {
    val nonUniqueLabels = dao.getNonUniquesOfDevice(deviceId)
    nonUniqueLabels.foreach(l => disassociateDevice(l.id, deviceId))

    val uniqueLabels = dao.getUniqueOfDevice(deviceId)
    uniqueLabels.foreach(label => delete(label.id))
  }

  /**
   * Non-unique labels are emptied one device at a time so each removal is logged; unique labels
   * are dropped in one DAO call without an insight record.
   */
  def removeAllDevices() = {
    val nonUnique = dao.getAllNonUnique()
    nonUnique.foreach(label => {
      disassociateDevices(label.id, label.deviceIds)
    })

    dao.deleteAllUniques()
  }

  def create(name: String, deviceIds: Set[String]): Option[Long] = {
    try {
      // A None from create(name) makes .get throw, so a reserved name or failed insert ends in the
      // catch and returns None; associations made before a failure are not undone.
      val labelId = create(name).get
      associateDevices(labelId, deviceIds)
      Some(labelId)
    } catch {
      case NonFatal(_) => None
    }
  }

  def create(name: String): Option[Long] = {
    try {
      // validateLabel throws for reserved names, so create("system-x") returns None.
      validateLabel(name)
      val labelId = dao.createUserLabel(name)
      insightsLogger.append(InsightLabelData.created(labelId))
      Some(labelId)
    } catch {
      case NonFatal(_) => None
    }
  }

  def getOrCreateByName(name: String): Long = {
    dao.getNonUniqueByName(name).fold {
      try {
        // When create gives None the name is looked up again; that .get throws if the label still
        // cannot be found.
        create(name).getOrElse(dao.getNonUniqueByName(name).get.id)
      } catch {
        case ex: DataException =>
          dao.getNonUniqueByName(name).get.id
      }
    } { label =>
      label.id
    }
  }

  def get(id: Long): Option[NonUniqueLabel] = {
    dao.get(id) match {
      // Unique device labels are filtered out, so their ids return None here.
      case Some(label: NonUniqueLabel) => Some(label)
      case _ => None
    }
  }

  def getByLabelsAndDevices(labelIds: Set[Long], deviceIds: Set[String]): Set[NonUniqueLabel] = {
    val labelsToFilter: Option[Set[Long]] = {
      // Empty sets mean no filter. With devices {d1} carrying labels {1,2} and labelIds {2,3}, the
      // result is {2}.
      if (deviceIds.isEmpty && labelIds.isEmpty) {
        // Fetch all
        None
      } else if (deviceIds.isEmpty) {
        Some(labelIds)
      } else {
        val ids = getByDevices(deviceIds.toSeq).flatMap(_._2.map(_.id)).toSet
        if (labelIds.isEmpty) {
          Some(ids)
        } else {
          Some(ids.intersect(labelIds))
        }
      }
    }

    val labels: Set[Label] = labelsToFilter.map(dao.getBulk).getOrElse(getAll())

    labels.collect { case l: NonUniqueLabel => l }
  }

  def getByDevices(ids: Seq[String]): Map[String, List[NonUniqueLabel]] = dao.getNonUniqueOfDevices(ids)

  def getByDevice(id: String): Set[NonUniqueLabel] = dao.getNonUniquesOfDevice(id)

  def getUniqueOfDevice(id: String): Option[UniqueDeviceLabel] = dao.getUniqueOfDevice(id)

  def getByName(name: String): Option[NonUniqueLabel] = dao.getNonUniqueByName(name)

  def getAll(): Set[Label] = dao.getAll()

  def getAllNonUniqueLabel(): Set[NonUniqueLabel] = dao.getAllNonUnique()

  /**
   * Only user labels change. System labels give Left 405, and unknown ids give Right(None). A
   * non-fatal error maps to Left 404, and steps already done stay applied.
   */
  def update(id: Long, name: Option[String], deviceIds: Option[Set[String]]): Either[Tuple2[Int,String], Option[NonUniqueLabel]] = get(id) match {
    case Some(label: UserLabel) => {
      try {
        val withUpdatedName = name.fold(label) { name =>
          dao.rename(id, name)
          label.copy(name = name)
        }

        val withUpdatedDevices = deviceIds.fold(withUpdatedName) { ids =>
          // Devices change as a diff: current {a,b} and requested {b,c} associates c,
          // disassociates a and leaves b alone.
          val devicesToAdd = ids -- label.deviceIds
          val devicesToRemove = label.deviceIds -- ids

          associateDevices(id, devicesToAdd)
          disassociateDevices(id, devicesToRemove)

          withUpdatedName.copy(deviceIds = ids)
        }

        Right(Some(withUpdatedDevices))
      } catch {
        case NonFatal(e) => Left((404, e.getMessage))
      }
    }
    case Some(_: SystemLabel) => Left((405, "Updating system label is not allowed"))
    case None => Right(None)
  }

  /**
   * Reads dao.get directly rather than get so unique device labels can be deleted; system labels
   * and unknown ids yield false.
   */
  def delete(id: Long): Boolean = dao.get(id) match {
    case Some(_: UserLabel) | Some(_: UniqueDeviceLabel) => {
      dao.delete(id)
      insightsLogger.append(InsightLabelData.deleted(id))
      true
    }
    case _ => false
  }

  private def validateLabel(name: String): Unit = {
    if (name.startsWith(SYSTEM_LABEL_PREFIX)) {
      throw new IllegalArgumentException
    }
  }

  /**
   * Each device joins "system-all"; a vendor tag "x" also adds "system-x".
   */
  def labelDevice(device: Device): Unit = {
    device.tags.get("vendor") match {
      case Some(vendor) =>
        associateDevice(getOrCreateSystemLabelId(SYSTEM_LABEL_PREFIX+vendor), device.id)
      case None =>
    }
    associateDevice(getOrCreateSystemLabelId(ALL_LABEL_NAME), device.id)
  }

  private def getOrCreateSystemLabelId(labelName: String) = {
    dao.getSystemByName(labelName).fold {

      try {
        // 'rename' user label if already exists
        dao.getUserByName(labelName) match {
          // A user label already holding the name is renamed with a leading underscore, so the
          // system label can take it.
          case Some(label: UserLabel) => dao.rename(label.id, "_" + label.name)
          case _ =>
        }
        dao.createSystemLabel(labelName)
      } catch {
        case ex: DataException => {
          dao.getSystemByName(labelName).get.id
        }
      }

    } { label =>
      label.id
    }
  }
}
