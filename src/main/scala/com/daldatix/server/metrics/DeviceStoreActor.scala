/*
 * Records the outcome of device interrogations and keeps each device's monitoring state and alerts
 * in line with it. A report card with a non-null device info updates the stored tags and commands.
 * It then sets the failed-to-communicate state or its alert, opens or resolves the notification
 * alert, records credentials, labels the device and closes any pending job. Last, it resolves the
 * suspended alert and tells the newly-added-devices notifier. Suspension and resumption messages
 * only switch the monitoring state and open or resolve the suspended alert. The companion's
 * reportedDevices set lives on the object, so every actor instance shares it.
 */
package com.daldatix.server.metrics

import akka.actor.{ ActorRef, Props }
import com.daldatix.apidata.ApiJsonProtocols
import com.daldatix.apidata.collector._
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.apidata.metrics.GlobalTags
import com.daldatix.server.alerts.SystemAlertService
import com.daldatix.server.backup.device.BackupGateway
import com.daldatix.server.credentials.CredentialsService
import com.daldatix.server.devices._
import com.daldatix.server.devices.labels.LabelsService
import com.daldatix.server.jobs.JobsService
import com.daldatix.server.notifications.DeviceInterrogationCompleted
import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

import scala.collection.mutable

object DeviceStoreActor {
  val TAG_DEVICE_ID = "device-id"
  val TAG_DEVICE_IP = "device-ip"
  val TAG_DEVICE_NAME = "device-name"

  val name = "device-store-actor"

  // Ids of devices whose details were already reported after a failed interrogation.
  val reportedDevices = mutable.Set[String]()

  def props(
    deviceService: DeviceService,
    jobsService: JobsService,
    newlyAddedDevicesNotifier: ActorRef,
    setDeviceMonitoringState: (String, DeviceMonitoringState) => Unit,
    metricMeasurer: MetricMeasurer,
    backupGateway: BackupGateway,
    labelService: LabelsService,
    systemAlertService: SystemAlertService,
    credentialsService: CredentialsService): Props =
    Props(new DeviceStoreActor(
      deviceService,
      jobsService,
      newlyAddedDevicesNotifier,
      setDeviceMonitoringState,
      metricMeasurer,
      backupGateway,
      labelService,
      systemAlertService,
      credentialsService))
}

/**
 * This class is used to store the data/metadata collected from devices.
 */
class DeviceStoreActor(deviceService: DeviceService,
  jobService: JobsService,
  newlyAddedDevicesNotifier: ActorRef,
  setDeviceMonitoringState: (String, DeviceMonitoringState) => Unit,
  override val metricMeasurer: MetricMeasurer,
  backupGateway: BackupGateway,
  labelService: LabelsService,
  systemAlertService: SystemAlertService,
  credentialsService: CredentialsService) extends DaldatixActor with ApiJsonProtocols {

  import DeviceStoreActor._

  override def receive = {
    // Report cards whose deviceInfo is null match no case, so Akka treats them as unhandled.
    case reportCard: InterrogationReportCard if reportCard.deviceInfo != null =>
      val InterrogationReportCard(device, _, _, _, _, monitoringCommands) = reportCard
      val DeviceInfo(deviceId, deviceName, ipAddress, _, tags) = device

      // we want to write down the device details always if the interrogation succeeded.
      // if it was a failure, then we'd only like to write the details if the device id is not in our set yet.
      val deviceTags = Map(DeviceStoreActor.TAG_DEVICE_ID -> deviceId, TAG_DEVICE_IP -> ipAddress, TAG_DEVICE_NAME -> deviceName)
      // Set.add returns true only when the id is new, so a device's first failed report is written
      // and later failures are not. On success the || short-circuits, so add is skipped and the id
      // stays out of the set.
      val reportToInsight = reportCard.successful || reportedDevices.add(deviceId)
      // On duplicate keys the right side of ++ wins, so an incoming "device-name" tag is replaced
      // by deviceName.
      deviceService.setDeviceTags(deviceId, tags ++ deviceTags, reportToInsight)

      deviceService.setDeviceCommands(deviceId, monitoringCommands)

      // This runs before the later steps, so FailedToCommunicate or Monitored is set before the
      // suspended alert is resolved below.
      handleCommunicateError(reportCard)
      handleDeviceNotification(reportCard)
      updateLastSuccessfulCredentials(reportCard)
      autoLabelDevice(deviceId)
      updateAddDeviceJob(reportCard)

      // Runs after every report card, successful or not.
      systemAlertService.resolveAndAcknowledgeSuspendedAlert(deviceId, System.currentTimeMillis())

      newlyAddedDevicesNotifier ! DeviceInterrogationCompleted(deviceId)

    // Sets the suspended state first, then opens the alert with the overutilization and failure
    // sets.
    case DeviceInMonitoringSuspended(deviceId, overutilization, failures) =>
      setDeviceMonitoringState(deviceId, MonitoringSuspended)

      alertMonitoringSuspended(deviceId, overutilization, failures)

    // Back to Monitored, and the suspended alert is resolved.
    case DeviceMonitoringResumed(deviceId) =>
      setDeviceMonitoringState(deviceId, Monitored)
      systemAlertService.resolveAndAcknowledgeSuspendedAlert(deviceId, System.currentTimeMillis())
  }

  /**
   * If the device has no job that is still open, nothing happens. Otherwise the job succeeds or
   * fails, and a failure carries every failure message joined by newlines, e.g. messages "a" and
   * "b" give "a\nb".
   */
  private def updateAddDeviceJob(card: InterrogationReportCard): Unit = {
    def parseMessage(result: Set[InterrogationReportCard.InterrogationReportCardResult]): String = {
      result.collect {
        case InterrogationReportCard.InterrogationReportCardFailure(_, message) => message
      }.mkString("\n")
    }

    jobService.getLatestNonCompletedJobOfDevice(card.deviceInfo.deviceId).foreach(jobId =>
      if (card.successful)
        jobService.success(jobId)
      else jobService.failure(jobId, card.deviceInfo.deviceId, parseMessage(card.result)))
  }

  /**
   * Reads the device back from the service after its tags were set. If it is missing, the error is
   * only logged.
   */
  private def autoLabelDevice(deviceId: String): Unit = {
    deviceService.findDeviceById(deviceId) match {
      case Some(device) => labelService.labelDevice(device)
      case None => logger.error("no device found with deviceId={}", deviceId)
    }
  }

  /**
   * Collects every credentials id from the results. When there is none, an empty sequence is still
   * passed on.
   */
  private def updateLastSuccessfulCredentials(card: InterrogationReportCard): Unit = {
    val credentials = card.result.collect({
      case InterrogationReportCard.InterrogationReportCardCredentials(credentialsId) => credentialsId
    })
    credentialsService.updateLastSuccessfulCredentials(card.deviceInfo.deviceId, credentials.toSeq)
  }

  private def handleCommunicateError(reportCard: InterrogationReportCard): Unit = {
    val device = reportCard.deviceInfo

    // Checks the tags from the card's own DeviceInfo, not the merged map. A successful card
    // missing any required global tag still counts as a failure to communicate.
    if (!reportCard.successful || !GlobalTags.requiredTagsToInterrogationSuccess.subsetOf(device.tags.keySet)) {
      setDeviceMonitoringState(device.deviceId, FailedToCommunicate)
      systemAlertService.openF2CAlert(device.deviceId, System.currentTimeMillis(), reportCard)
    } else {
      systemAlertService.resolveAndAcknowledgeF2cAlert(device.deviceId, System.currentTimeMillis())
      setDeviceMonitoringState(device.deviceId, Monitored)
    }
  }

  private def handleDeviceNotification(reportCard: InterrogationReportCard): Unit = {
    val device = reportCard.deviceInfo
    // A missing-privileged-credentials notice opens the notification alert. No notice resolves it.
    reportCard.notification match {
      case Some(DeviceNotifications.MissingPrivilegedCredentials) =>
        systemAlertService.openNotificationAlert(device.deviceId, System.currentTimeMillis())
      case None =>
        systemAlertService.resolveAndAcknowledgeNotificationAlert(device.deviceId, System.currentTimeMillis())
    }
  }

  /**
   * Passes the current time with both sets to the alert service.
   */
  private def alertMonitoringSuspended(deviceId: String,
    overutilization: Set[HighResourceUtilization],
    failures: Set[ResourceMetricCollectionFailure]): Unit = {
    systemAlertService.openSuspendedAlert(deviceId, System.currentTimeMillis(), overutilization, failures)
  }
}
