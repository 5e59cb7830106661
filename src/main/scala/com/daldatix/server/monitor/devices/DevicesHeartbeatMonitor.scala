package com.daldatix.server.monitor.devices

import java.util.concurrent.ConcurrentHashMap

import com.daldatix.server.alerts.SystemAlertService
import com.daldatix.server.devices.DeviceService
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.typesafe.scalalogging.StrictLogging
import org.joda.time.DateTime

import scala.collection.concurrent.Map
import scala.collection.JavaConverters._

/**
 * Hold the state of all devices heartbeats and publish results whenever necessary
 *
 * @param monitorableDevicesIds The Ids of the devices that this monitor will monitor and publish events for
 * @param configurationManager The typesafe configuration manager
 * @param systemAlertService The System Alert created when devices are down
 * @param deviceService - Device Storage Service
 */
class DevicesHeartbeatMonitor(
    monitorableDevicesIds: () => Seq[String],
    configurationManager:  TypesafeConfiguration,
    systemAlertService:    SystemAlertService,
    deviceService:         DeviceService) extends StrictLogging {
  val heartbeatThreshold: Long = configurationManager.getDuration("idle-device-threshold").toMillis
  /**
   * Concurrent map, because notify and runHeartbeatsCheck may run on different threads.
   */
  private val heartbeats: Map[String, DeviceData] = new ConcurrentHashMap[String, DeviceData]().asScala

  populateWithDevices(monitorableDevicesIds())

  def notify(devices: Seq[String], timestamp: DateTime = DateTime.now()): Unit = {
    logger.debug(s"received metrics from devices: $devices")
    // TODO: remove race condition
    val signal = (id: String) => heartbeats.getOrElse(id, DeviceData(timestamp))
    for (device <- devices)
      heartbeats(device) = signal(device).beat(timestamp)
  }

  def runHeartbeatsCheck(evaluationTime: Long): Unit = {
    val availableDevices = monitorableDevicesIds().toSet
    val monitoredDevices = heartbeats.keySet
    // Stale entries are removed first, including ids that notify added without being monitorable.
    val notMonitoredDevices = monitoredDevices -- availableDevices // remove devices that are no longer monitored
    notMonitoredDevices.foreach(heartbeats.remove)

    val addedDevices = availableDevices -- monitoredDevices
    populateWithDevices(addedDevices.toSeq) // start monitoring devices that are not monitored yet

    // Idle cutoff in epoch millis: with evaluationTime 100000 and threshold 60000, a device last
    // seen before 40000 is missing. A device seen exactly at the cutoff matches neither case, so
    // its alert is left unchanged.
    val idleTimestamp = evaluationTime - heartbeatThreshold
    heartbeats.foreach {
      case (id, device) if device.lastSeen.isBefore(idleTimestamp)  => publishMissing(id, device, evaluationTime)
      case (id, device) if device.lastSeen.isAfter(idleTimestamp) => publishAlive(id, device, evaluationTime)
      case _ => // ignore
    }
    // Immutable snapshot, so the device service never sees concurrent updates from notify.
    val heartbeatsClone = heartbeats.map(x => (x._1, x._2.lastSeen)).toMap
    logger.debug("last seen threshold {} with device map: {}", heartbeatThreshold, heartbeatsClone)

    deviceService.updateDeviceHeartbeats(heartbeatsClone)
  }

  private def publishMissing(deviceId: String, data: DeviceData, evaluationTime: Long): Unit = {
    systemAlertService.openDnrAlert(deviceId, data.lastSeen, evaluationTime)
  }

  private def publishAlive(deviceId: String, data: DeviceData, evaluationTime: Long): Unit = {
    systemAlertService.resolveAndAcknowledgeDnrAlert(deviceId, evaluationTime)
  }

  private def populateWithDevices(devices: Seq[String]): Unit =
    // Overwrites any existing entry with now, so a device that was just added gets one full
    // threshold of grace before it can be reported missing.
    devices.foreach(id => heartbeats.put(id, DeviceData(DateTime.now())))
}

private case class DeviceData(lastSeen: DateTime) {
  def beat(timestamp: DateTime): DeviceData = copy(lastSeen = timestamp)
}

object DevicesHeartbeatMonitor {
  val UNIQUE_NAME = "device_heartbeat_monitor"
}
