/*
 * Sends alert and aggregated-issue notifications as JSON over HTTP to the integrations API. An
 * alert result becomes a one-element list holding the alert, device and notification flags. That
 * list is POSTed when any of the result's events marks a creation and PATCHed otherwise, both to
 * the same issue path. Aggregated issues are always POSTed to their own path. The companion object
 * builds the HTTP client from configuration and turns notification settings into plain flags.
 */
package com.daldatix.server.api

import akka.actor.ActorSystem
import akka.http.scaladsl.client.RequestBuilding._
import com.daldatix.apidata.issue.AggregatedIssue
import com.daldatix.apidata.json.JsonProtocol
import com.daldatix.server.alerts.AlertNotifier
import com.daldatix.server.api.endpoints.aggregatedIssue.AggregatedIssueJsonProtocol
import com.daldatix.server.api.endpoints.alert.AlertJsonProtocol
import com.daldatix.server.api.endpoints.metrics.MetricsJsonProtocol
import com.daldatix.server.common.AlertNotificationSettings
import com.daldatix.server.rules.manager.alerts.AlertResult
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertEventCode.AlertCreated
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertEvent
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertModel
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.http.client.HttpClient
import com.daldatix.utils.common.services.ServicesConfiguration
import org.slf4j.LoggerFactory
import spray.json.RootJsonFormat

class IntegrationServiceRestClient(client: HttpClient) extends JsonProtocol with AlertJsonProtocol with MetricsJsonProtocol with AggregatedIssueJsonProtocol {

    import client.{ ec, materializer }
    import com.daldatix.server.api.IntegrationServiceRestClient._

    /**
     * The spray-json formats marshal the request bodies, and each arity matches its case class
     * fields, e.g. two for name and ip.
     */
    implicit val deviceInfoFormatter: RootJsonFormat[DeviceInfo] = jsonFormat2(DeviceInfo)
    implicit val notificationSettingsFormatter: RootJsonFormat[NotificationSettings] = jsonFormat4(NotificationSettings)
    implicit val alertEventFormatter: RootJsonFormat[AlertEvent] = jsonFormat5(AlertEvent)
    implicit val alertInfoDtoFormatter: RootJsonFormat[AlertInfoDto] = jsonFormat4(AlertInfoDto)

    private val logger = LoggerFactory.getLogger(classOf[AlertNotifier])

    /**
     * Makes a single call per result: a creation event anywhere in the events wins, so a mix of
     * created and updated events is sent as a POST.
     */
    def sendAlert(device: DeviceInfo, alertResult: AlertResult, notificationSettings: AlertNotificationSettings, alertModel: AlertModel): Unit = {

        val alertInfo = createAlertInfoDto(alertModel, device, notificationSettings, alertResult.alertEvents)

        logger.debug(s"sendAlert to integration service update with alert: $alertInfo")

        if (alertResult.alertEvents.exists { ae => ae.alertEventCode == AlertCreated })
            createAlert(alertInfo)
        else
            updateAlert(alertInfo)
    }

    def updateAlert(alert: List[AlertInfoDto]): Unit = {
        logger.debug(s"send to integration service update with alert: $alert")

        // The whole list is marshalled as a JSON array in the body.
        client.queueAndLogFailures(Patch(buildUri(ISSUE), alert))
    }

    def createAlert(alert: List[AlertInfoDto]): Unit = {
        logger.debug(s"create integration service insert with alert: $alert")

        client.queueAndLogFailures(Post(buildUri(ISSUE), alert))
    }

    def sendAggregatedIssue(aggregatedIssue: AggregatedIssue): Unit = {
        logger.debug(s"sendAggregatedIssue to integration service with aggregated issue : ${aggregatedIssue.id}")
        client.queueAndLogFailures(Post(buildUri(AGGREGATED_ISSUE), aggregatedIssue))
    }

    private def buildUri(suffixes: String*) = {
        val suffix = suffixes.mkString("/")
        s"${client.scheme}://${client.host}:${client.port}/api/v1/integrations/${suffix}"
    }

    /**
     * Always returns exactly one DTO, and passes the events through unchanged.
     */
    private def createAlertInfoDto(
        alert: AlertModel,
        deviceInfo: DeviceInfo,
        notificationSettings: AlertNotificationSettings,
        alertEvents: Seq[AlertEvent]): List[AlertInfoDto] = {
        List(AlertInfoDto(
            alert = alert,
            device = deviceInfo,
            notificationSettings = toDto(notificationSettings),
            alertEvents = alertEvents))
    }
}

case class DeviceInfo(name: String, ip: String)

/**
 * Each flag defaults to false, so any channel not set counts as off.
 */
case class NotificationSettings(snmp: Boolean = false, email: Boolean = false, syslog: Boolean = false, serviceNow: Boolean = false)

case class AlertInfoDto(
    alert: AlertModel,
    device: DeviceInfo,
    notificationSettings: NotificationSettings,
    alertEvents: Seq[AlertEvent])

object IntegrationServiceRestClient {
    val ISSUE = "issue"
    val AGGREGATED_ISSUE = "aggregated_issue"

    def apply(config: TypesafeConfiguration, system: ActorSystem): IntegrationServiceRestClient = {
        // Host details come from the "integrations" service entry, and further client settings
        // come from the "integration" section of this config.
        new IntegrationServiceRestClient(HttpClient(ServicesConfiguration.getConfig("integrations"), config.getConfig("integration"))(system))
    }

    /**
     * Copies each of the four settings getters into its matching flag.
     */
    def toDto(settings: AlertNotificationSettings): NotificationSettings = {
        NotificationSettings(
            snmp = settings.isSnmp,
            email = settings.isEmail,
            syslog = settings.isSyslog,
            serviceNow = settings.isServiceNow)
    }
}
