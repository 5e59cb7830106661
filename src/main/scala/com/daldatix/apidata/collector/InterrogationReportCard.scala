/*
 * Records the outcome of interrogating one device: success and connection flags, a set of typed
 * results, an optional notification and the monitoring command strings.
 */
package com.daldatix.apidata.collector

import com.daldatix.apidata.collector.DeviceNotifications.DeviceNotification
import com.daldatix.apidata.collector.InterrogationReportCard.InterrogationReportCardResult
import com.daldatix.apidata.device.DeviceInfo

final case class InterrogationReportCard(
  deviceInfo: DeviceInfo,
  successful: Boolean,
  wasAnyConnectionEstablished: Boolean,
  result: Set[InterrogationReportCardResult],
  notification: Option[DeviceNotification],
  monitoringCommands: Set[String])

object InterrogationReportCard {

  /**
   * Sealed, so matches over failure, credentials and success results are checked for
   * exhaustiveness.
   */
  sealed trait InterrogationReportCardResult
  final case class InterrogationReportCardFailure(
    commandName: String,
    message: String) extends InterrogationReportCardResult

  final case class InterrogationReportCardCredentials(
    credentialsId: Long) extends InterrogationReportCardResult

  final case class InterrogationReportCardSuccess(
    tags: Map[String, String]) extends InterrogationReportCardResult
}
