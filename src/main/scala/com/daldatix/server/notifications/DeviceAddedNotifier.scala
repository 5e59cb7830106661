/*
 * Broadcasts a newly added device to web clients only after its interrogation completes. The
 * pending device IDs live in the parameter of the current `listening` behaviour, replaced through
 * `context.become`. A completion for an ID that was never announced by `NewDeviceAdded` is
 * ignored, so the add message must arrive first.
 */
package com.daldatix.server.notifications

import akka.actor.{ActorRef, Props}
import com.daldatix.server.alerts.AlertService
import com.daldatix.apidata.device.{DeviceJsonProtocol, ExtendedDeviceInfo, SimpleDevice}
import com.daldatix.server.api.endpoints.websocket.{BroadcastMessage, BroadcastMessages}
import com.daldatix.server.devices.DeviceService
import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.instrument.measures.{EmptyMeasurer, MetricMeasurer}
import spray.json._

class DeviceAddedNotifier(webClientsBroadcastNotifier: ActorRef, deviceService: DeviceService, alertService: AlertService)
                         (implicit val metricMeasurer: MetricMeasurer = EmptyMeasurer) extends DaldatixActor with DeviceJsonProtocol {
  override def receive: Receive = listening(Set.empty)

  private def listening(newlyAddedDevices: Set[String]): Receive = {
    case NewDeviceAdded(deviceId) =>
      logger.info("New device add with ID: {}.", deviceId)
      // A repeated add for the same ID leaves the set unchanged.
      context.become(listening(newlyAddedDevices + deviceId))
    case DeviceInterrogationCompleted(deviceId) =>
      if (newlyAddedDevices.contains(deviceId)) {
        logger.info("Interrogation completed for device: {}", deviceId)
        // The ID leaves the pending set only once a device is found; if the lookup yields nothing,
        // it stays pending.
        deviceService.findDeviceById(deviceId) foreach { device =>
          val statisticsOption = alertService.getAlertsStatisticsByDevice(Seq(device.id))
          // A device with no alert statistics gets an empty map.
          val info = ExtendedDeviceInfo(SimpleDevice(device), statisticsOption.getOrElse(device.id, Map.empty), isMonitored = true)
          webClientsBroadcastNotifier ! BroadcastMessage(BroadcastMessages.DEVICE_ADDED_MESSAGE, info.toJson(ExtendedDeviceInfoJsonFormat).toString())
          context.become(listening(newlyAddedDevices - deviceId))
        }
      }
  }
}

object DeviceAddedNotifier {
  def props(webClientsBroadcastNotifier: ActorRef, deviceService: DeviceService, alertService: AlertService): Props =
    // No measurer is passed here, so the default `EmptyMeasurer` applies.
    Props(new DeviceAddedNotifier(webClientsBroadcastNotifier, deviceService, alertService))
}

// Messages
case class NewDeviceAdded(deviceId: String)

case class DeviceInterrogationCompleted(deviceId: String)
