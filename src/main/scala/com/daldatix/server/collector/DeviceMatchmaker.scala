/*
 * Assigns monitored devices to collectors and tracks which collector owns each device.
 * DeviceAssociationStore is an immutable map from collector id to device sets; its updates return
 * a store instead of changing it in place. DeviceMatchmaker keeps the current store in a var and
 * swaps it after each operation. matchMake gives one collector every unassigned enabled device in
 * its IP range, while associateDevice places a single device with the least loaded active
 * collector covering it. reMatchMake drops a collector and sends each of its devices back through
 * associateDevice.
 */
package com.daldatix.server.collector

import java.util.UUID

import com.daldatix.apidata.collector.{Collector, CollectorInfo}
import com.daldatix.apidata.device.{DeviceInfo, ParameterizedDevice}
import com.daldatix.server.collector.CollectorErrors.NoSuitableCollectorFound
import com.typesafe.scalalogging.StrictLogging

case class DeviceAssociation(device: DeviceInfo, collectorId: String)

case class DeviceAssociationStore(associations: Map[CollectorId, Set[DeviceInfo]]) {

  /**
   * Matches by device id, not by the whole DeviceInfo. If several collectors held the id,
   * whichever entry find reaches first is returned.
   */
  def getAssociation(deviceId: String) = {
    associations.find(_._2.exists(x => x.deviceId == deviceId)).map(_._1)
  }

  def addAssociation(deviceInfo: DeviceInfo, collectorId: CollectorId) = {
    DeviceAssociationStore(associations + (collectorId -> (associations.getOrElse(collectorId, Set.empty) + deviceInfo)))
  }

  def removeCollector(collectorId: CollectorId) = {
    DeviceAssociationStore(associations - collectorId)
  }

  /**
   * Only the first collector found holding the id loses the device. Its emptied set stays in the
   * map, so a collector can afterwards map to an empty set.
   */
  def removeDevice(deviceId: String) = {
    val association = associations.find(_._2.exists(_.deviceId == deviceId)).map { case (collectorId, devices) =>
      devices.find(_.deviceId == deviceId) match {
        case Some(device) => collectorId -> (devices - device)
        case _ => collectorId -> devices
      }
    }

    association match {
      case Some((collectorId, devices)) => DeviceAssociationStore(associations + (collectorId -> devices))
      case None => this
    }
  }

  def allAssociatedDevices(): Set[DeviceInfo] = associations.values.flatten.toSet

  def associatedDevices(collectorId: CollectorId): Set[DeviceInfo] = associations.getOrElse(collectorId, Set.empty)
}

object DeviceAssociationStore {
  def apply(): DeviceAssociationStore = DeviceAssociationStore(Map())
}

class DeviceMatchmaker(loadDevices: () => Seq[ParameterizedDevice], getCollectors: () => Seq[Collector]) extends StrictLogging {

  private[collector] var store = DeviceAssociationStore()

  def existsMonitoredDevices: Boolean = {
    isMonitoring
  }

  /**
   * Set by matchMake from whether any enabled devices were loaded, and by removeDevice from
   * whether any collector still holds a device. associateDevice leaves it unchanged.
   */
  private var isMonitoring = false

  def removeDevice(device: DeviceInfo): Either[NoSuitableCollectorFound, DeviceAssociation] = {
    val association = store.getAssociation(device.deviceId)

    store = store.removeDevice(device.deviceId)
    // Tests for non-empty sets rather than for keys, because removals leave empty sets behind.
    isMonitoring = store.associations.values.exists(_.nonEmpty)

    logger.debug(s"removeDevice - store:\n$store")

    association match {
      case Some(collectorId) => Right(DeviceAssociation(device, collectorId))
      case None => Left(NoSuitableCollectorFound(device))
    }
  }

  def associateDevice(device: DeviceInfo): Either[NoSuitableCollectorFound, DeviceAssociation] = {
    val activeCollectors = getCollectors().filter(collector => collector.isActive && collector.info.coversIp(device.ipAddress))
    val newCollectors = for {
      collector <- activeCollectors
      if !store.associations.contains(collector.id)
    } yield collector.id -> Set.empty[DeviceInfo]

    // Candidates are the active collectors covering the device's IP; those with no entry yet
    // count as zero devices. Example: store {A: 3, B: 1}
    // plus new C gives C with 0, so C is chosen.
    val activeIds = activeCollectors.map(_.id).toSet
    val collectorsByDeviceCount = (store.associations.filter { case (id, _) => activeIds.contains(id) } ++ newCollectors).mapValues(_.size)
    // With no active collector covering the IP the map is empty, and minBy would throw, hence the
    // guard. Ties go to whichever entry iteration reaches first.
    val designatedCollectorId = if (collectorsByDeviceCount.nonEmpty) Some(collectorsByDeviceCount.minBy(_._2)._1) else None

    designatedCollectorId match {
      case Some(collectorId) =>
        logger.debug(s"Collector $collectorId was found best suited for device ${device.name} (${device.ipAddress})")
        store = store.addAssociation(device, collectorId)
        logger.debug(s"associateDevice - store:\n$store")
        Right(DeviceAssociation(device, collectorId))
      case None =>
        Left(NoSuitableCollectorFound(device))
    }
  }

  def updateDeviceInformation(deviceInfo: DeviceInfo): Option[CollectorId] = {
    val collectorId = store.getAssociation(deviceInfo.deviceId)
    collectorId.foreach(c => {
      logger.debug(s"Updating device information ${deviceInfo.name} (${deviceInfo.ipAddress})")
      // Sets compare whole DeviceInfo values, so the old version must be removed first. Adding
      // alone would keep both old and new entries under the collector.
      store = store.removeDevice(deviceInfo.deviceId).addAssociation(deviceInfo, c)
      logger.debug(s"updated associateDevice - store:\n$store")
    })

    collectorId
  }

  def matchMake(collector: Collector): Set[DeviceInfo] = {
    //get all devices
    val allDevices = loadDevices().filter(_.monitoringEnabled)
    isMonitoring = allDevices.nonEmpty

    // Compares getUid against stored deviceIds. Devices already held elsewhere keep their
    // collector even if this one also covers them.
    val unassociated = allDevices.filterNot(device => store.getAssociation(device.getUid).isDefined)
    val devices = unassociated.filter(device => collector.info.coversIp(device.ipAddress.getHostAddress))

    devices.foreach { d =>
      logger.debug(s"Associating device ${d.name} (${d.ipAddress.getHostAddress}) to collector ${collector.id}")
      store = store.addAssociation(d.asDeviceInfo, collector.id)
      logger.debug(s"matchMake - store:\n$store")
    }

    // By intersecting, only the devices associated with this collector are left.
    unassociated.map(_.asDeviceInfo).toSet intersect store.associatedDevices(collector.id)
  }

  def reMatchMake(collectorInfo: CollectorInfo): Set[Either[NoSuitableCollectorFound, DeviceAssociation]] = {
    logger.debug(s"collector $collectorInfo probably went Idle. Re-associating its devices")

    val devices = store.associatedDevices(collectorInfo.id)
    store = store.removeCollector(collectorInfo.id)

    logger.debug(s"reMatchMake - store:\n$store")

    // If this collector is still listed as active and covers a device's IP, it now has no entry,
    // counts as zero devices and can be picked again.
    devices.map(associateDevice(_))
  }

  /**
   * Takes the first collector covering the IP, active or not, and leaves the store untouched. The
   * random-id DeviceInfo only fills the error value.
   */
  def findCollectorWithoutAssociate(ipAddress: String): Either[NoSuitableCollectorFound, CollectorId] = {
    val deviceInfo = DeviceInfo(UUID.randomUUID().toString, "", ipAddress, Map())
    getCollectors().find(_.info.coversIp(ipAddress)) match {
      case Some(c) => Right(c.id)
      case None => Left(NoSuitableCollectorFound(deviceInfo))
    }
  }

  def getAssociations(collectorId: CollectorId): Set[DeviceInfo] = store.associations.getOrElse(collectorId, Set.empty)
}
