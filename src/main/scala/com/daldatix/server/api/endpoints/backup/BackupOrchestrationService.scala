/*
 * Coordinates the link to a backup service and reports backup source status for devices. hello is
 * the entry point each time the backup service checks in. If the gateway reports no live
 * connection for the given heartbeat, it connects and then pushes the current system properties,
 * backup schedules and credential sets. Otherwise it only refreshes the existing connection.
 * getDevicesSourceStatus works apart from that flow: it resolves label ids through labels to
 * devices and marks each device as suspended or not.
 */
package com.daldatix.server.api.endpoints.backup

import com.daldatix.apidata.backup.dto.services.DeviceSourceStatus
import com.daldatix.apidata.device.{DeviceInfo, ParameterizedDevice}
import com.daldatix.apidata.metrics.GlobalTags
import com.daldatix.apidata.service.SystemProperties
import com.daldatix.server.backup.device.{BackupGateway, BackupScheduleService}
import com.daldatix.server.configuration.ConfigurationService
import com.daldatix.server.credentials.CredentialsService
import com.daldatix.server.devices.DeviceService
import com.daldatix.server.devices.labels.LabelsService
import com.daldatix.utils.common.DaldatixService
import com.daldatix.utils.common.rest.{Accepted, ServiceResponse}
import com.typesafe.scalalogging.StrictLogging
import scala.concurrent.{ExecutionContext, Future}

class BackupOrchestrationService(
    backupGateway: BackupGateway,
    backupScheduleService: BackupScheduleService,
    credentialsService: CredentialsService,
    devicesService: DeviceService,
    configurationService: ConfigurationService,
    labelsService: LabelsService)
    extends DaldatixService
    with StrictLogging {

  /**
   * Callbacks of the futures built in hello run on the global execution context.
   */
  implicit private val ec = ExecutionContext.global

  def hello(ipAddress: String, port: Int, heartbeat: Int): Future[ServiceResponse[Unit]] = {
    // Any failure in the chain below, including one raised during the config sync, is recovered
    // into a response carrying this message.
    ServiceResponse.futureRecoverWithMessage(s"Hello from '$ipAddress:$port' failed") {
      backupGateway
        .isConnected(heartbeat)
        .flatMap {
          case false =>
            logger.info("Attempting connection to backup service at {}:{}", ipAddress, port)
            // The sync runs inside map, so it starts only after connect completes, and anything it
            // throws fails the returned future.
            backupGateway.connect(ipAddress, port).map(_ => executeBackupConfigSync())
          case true =>
            logger.debug("Backup service connection touched")
            // When a connection is already live, touch just refreshes it and no configuration is
            // resent.
            backupGateway.touch()
        }
        .map(_ => Accepted)
    }
  }

  /**
   * Label ids not found among all labels contribute nothing. For example, asking for labels {1, 5}
   * when only label 1 exists yields statuses for label 1's devices only.
   */
  def getDevicesSourceStatus(labels: Set[Long]): Set[DeviceSourceStatus] =
    labelsService
      .getAll()
      .filter(l => labels.contains(l.id))
      .flatMap(_.deviceIds)
      .flatMap(deviceId => {
        // The monitorable-uid list is fetched again for each device id, not once per call.
        val deviceIsMonitored = devicesService.getMonitorableDeviceUids.contains(deviceId)
        // A label device id with no matching device is skipped.
        val deviceInfo: Option[DeviceInfo] = devicesService.findDeviceById(deviceId).map(_.asDeviceInfo)
        // A device that is not monitored is reported as suspended.
        deviceInfo.map(info => DeviceSourceStatus(info, isSuspended = !deviceIsMonitored))
      })

  /**
   * System properties are always sent. Schedules and credential sets are each sent only when
   * non-empty, so an empty set never produces a gateway call.
   */
  private def executeBackupConfigSync() {
    val systemProperties = SystemProperties(configurationService.customerUniqueId)
    backupGateway.execute(_.updateSystemProperties(systemProperties))

    val configurations = backupScheduleService.listAll().map(_.toServiceDto).toSet
    if (configurations.nonEmpty) {
      backupGateway.execute(_.configurationsCreated(configurations))
    }

    val credentials = credentialsService.findAllCredentialSets().toSet
    if (credentials.nonEmpty) {
      backupGateway.execute(_.credentialSetsModified(credentials))
    }
  }

  private def successfullyInterrogated(device: ParameterizedDevice): Boolean = {
    GlobalTags.requiredTagsToInterrogationSuccess.subsetOf(device.tags.keySet)

  }
}
