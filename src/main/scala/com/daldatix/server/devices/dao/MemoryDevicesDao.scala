package com.daldatix.server.devices.dao

import java.net.InetAddress

import com.daldatix.apidata.device.{Device, DisableType}
import com.daldatix.apidata.server.models.NonUniqueLabel
import com.daldatix.server.common.data.conditions.{And, Equals, TagsStoreCondition, True}
import com.daldatix.timeseriesstore.index.MemoryTagIndex
import com.daldatix.timeseriesstore.model.TaggedItem
import com.daldatix.utils.common.sql.CachedSqlDao
import com.typesafe.scalalogging.StrictLogging
import org.joda.time.DateTime
import scalikejdbc.DBSession

class MemoryDevicesDao(index: MemoryTagIndex[IndexedDevice], delegateDao: DevicesDao) extends DevicesDao with CachedSqlDao with StrictLogging {

  // The index is filled in the constructor, so every lookup served from the index sees the devices
  // stored when this DAO was built.
  logger.info("Loading devices from DB...")
  this.load()

  /**
   * Insert a new device to the DB.
   *
   * @param disableType specify if and how the device is currently disabled
   * @param id           The device's ID
   * @return The newly created device
   */
  override def create(name: String,
                      ipAddress: InetAddress,
                      tags: Map[String, String],
                      monitoringEnabled: Boolean,
                      disableType: Option[DisableType.DisableType],
                      id: Option[String])
                     (implicit session: DBSession): Option[Device] = {
    // Only a device the delegate actually created is indexed. The caller gets the indexed copy
    // back, not the delegate's object.
    delegateDao.create(name, ipAddress, tags, monitoringEnabled, disableType, id).map(device => {
      val indexed = IndexedDevice(device)
      index.update(indexed)
      indexed
    })
  }

  /**
   * Retrieves all the indexed devices
   *
   */
  override def findAll()(implicit session: DBSession): Seq[Device] = {
    index.search(True)
  }

  /**
   * Retrieves a device by its ID.
   *
   * @param deviceId the device ID to search for
   * @return an optional Device in case a device with the given ID exists
   */
  override def findDeviceById(deviceId: String)(implicit session: DBSession): Option[Device] = {
    findDevicesByIds(deviceId).headOption
  }

  /**
    * Retrieves devices by their IDs.
    *
    * @param deviceId the device IDs to search for
    * @return a sequence of found devices
    */
  override def findDevicesByIds(deviceId: String*)(implicit session: DBSession): Seq[Device] = {
    index.searchByIds(deviceId:_*)
  }

  /**
   * Retrieves a device by its IP address.
   *
   * @return an optional Device in case a device with the given IP address exists, or None.
   */
  override def findDeviceByIpAddress(ip: String)(implicit session: DBSession): Option[Device] = {
    // Lookups by IP address, name and labels always go to the delegate, not to the in-memory
    // index.
    delegateDao.findDeviceByIpAddress(ip)
  }

  /**
   * Retrieves a device by its name.
   *
   * @return an optional Device in case a device with the given name exists, or None.
   */
  override def findDeviceByName(name: String)(implicit session: DBSession): Option[Device] = {
    delegateDao.findDeviceByName(name)
  }

  /**
   * Retrieves devices matching all of the given tags.
   * @param tags The tags that should belong to the devices
   */
  override def findDevicesByTags(tags: Map[String, String])(implicit session: DBSession): Seq[Device] = {
    // Every tag pair becomes its own Equals condition, so a device must carry all the given tags
    // to match.
    val condition = And(tags.toSeq.map { case (key, value) => Equals(key, value) }, true)
    index.search(condition)
  }

  /**
   * Updates a device DB record.
   *
   * @param device the requested device state. Note that the id field is used to locate the device.
   * @return the new device state
   */
  override def updateDevice(device: Device)(implicit session: DBSession): Option[Device] = {
    // The index is written only after the delegate stored the device.
    delegateDao.updateDevice(device).map(updated => {
      index.update(IndexedDevice(updated))
      updated
    })
  }

  /**
    * Updates the devices tags
    * @param deviceId the device ID for which to update the tags
    * @param tags The new tags
    */
  override def setDeviceTags(deviceId: String, tags: Map[String, String])(implicit session: DBSession): Unit = {
    // An unknown ID or unchanged tags cause no index or DB write.
    index.searchByIds(deviceId).filter(_.tags != tags).foreach { device =>
      index.update(device.copy(tags = tags))
      delegateDao.setDeviceTags(deviceId, tags)
    }
  }

  /**
    * Updates the devices lastSeen property.
    * @param devicesHeartbeats Map of device IDs and their lastSeen value.
    */
  override def updateDevicesHeartbeats(devicesHeartbeats: Map[String, DateTime])(implicit session: DBSession): Unit = {
    // Only IDs present in the index whose lastSeen differs are kept. For example, with {a -> t1, b
    // -> t2}, where a already has t1 and b is not indexed, nothing is kept.
    val changedItems = devicesHeartbeats.filter(device => index.searchByIds(device._1).exists(!_.lastSeen.contains(device._2)))

    // This skips the DB round trip when no heartbeat changed.
    if(changedItems.nonEmpty) {
      changedItems.foreach { device =>
        index.searchByIds(device._1).foreach { indexDevice =>
          index.update(indexDevice.copy(lastSeen = Some(device._2)))
        }
      }
      delegateDao.updateDevicesHeartbeats(changedItems)
    }
  }

  /**
    * Enables or disables monitoring of a device, only when its state changes.
    */
  override def setDeviceMonitoring(deviceId: String, enabled: Boolean)(implicit session: DBSession): Unit = {
    // Only a real state change is written, and only for devices already in the index.
    index.searchByIds(deviceId).filter(_.monitoringEnabled != enabled).foreach { device =>
      index.update(device.copy(monitoringEnabled = enabled))
      delegateDao.setDeviceMonitoring(deviceId, enabled)
    }
  }

  /**
   * Delete a device from the DB.
   *
   * @param deviceId the requested device ID to delete
   */
  override def removeById(deviceId: String)(implicit session: DBSession): Option[Device] = {
    // The DB row is removed only when the index held the device, so an ID missing from the index
    // leaves the DB untouched.
    index.remove(deviceId).headOption.map(device => {
      delegateDao.removeById(deviceId)
      device
    })
  }

  /**
   * Remove all devices.
   */
  override def removeAll()(implicit session: DBSession): Unit = {
    index.removeAll()
    delegateDao.removeAll()
  }

  /**
   * Find all devices that has at least one of the given labels.
   *
   * @param labelIdSet A Set of label id. Set of long.
   */
  override def findDevicesByLabels(labelIdSet: Set[Long])(implicit session: DBSession): Seq[Device] = {
    delegateDao.findDevicesByLabels(labelIdSet)
  }

  override def load(): Unit = {
    // Each stored device is converted because the index holds only IndexedDevice values.
    index.update(delegateDao.findAll().map(IndexedDevice.apply): _*)
  }

  /**
    * Retrieves all values for the given tags matching the condition.
    */
  def getTagsByCondition(keys: Set[String], condition: TagsStoreCondition = True, optionalKeys: Set[String]): Set[Map[String, String]] = {
    index.searchTags(keys, condition,optionalKeys)
  }
}

/**
 * This is a case class so the setters can derive changed entries with copy.
 */
case class IndexedDevice(id: String,
                         name: String,
                         ipAddress: InetAddress,
                         tags: Map[String,String],
                         monitoringEnabled: Boolean,
                         disableType: Option[DisableType.DisableType],
                         lastInterrogation: Option[DateTime],
                         labels: Seq[NonUniqueLabel],
                         lastSeen: Option[DateTime],
                         createdAt: DateTime) extends Device with TaggedItem

object IndexedDevice {
  /**
   * Copies every Device field, so any Device implementation can be placed in the index.
   */
  def apply(other: Device): IndexedDevice =
    IndexedDevice(
      other.id,
      other.name,
      other.ipAddress,
      other.tags,
      other.monitoringEnabled,
      other.disableType,
      other.lastInterrogation,
      other.labels,
      other.lastSeen,
      other.createdAt
    )
}
