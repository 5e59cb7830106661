/*
 * Sends each new alert to an external automation service as a job request, gated by system
 * configuration. AutomationService reads the system config on every call, builds an
 * AutoTriageRequest carrying the configured default trigger type, and hands it to
 * AutomationServiceRestClient. The client then POSTs it as JSON to the jobs endpoint. The
 * companion apply builds the HTTP client from the "automation" sections of both configuration
 * sources.
 */
package com.daldatix.server.automation

import akka.actor.ActorSystem
import akka.http.scaladsl.client.RequestBuilding._
import akka.http.scaladsl.model.HttpRequest
import com.daldatix.server.automation.AutoTriageTriggerType._
import com.daldatix.server.configuration.ConfigurationService
import com.daldatix.utils.common.DaldatixService
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.http.client.HttpClient
import com.daldatix.utils.common.services.ServicesConfiguration
import com.typesafe.scalalogging.StrictLogging

/**
  * Triggers the server's automation, but only if the feature is turned on.
  */
class AutomationService(automationClient: AutomationServiceRestClient, configurationService: ConfigurationService) extends DaldatixService with StrictLogging {

  def triggerAutomationJob(alertId: String, deviceId: String, ruleName: String, vendorName: String) = {
    // The config is fetched per call rather than held at construction, so each alert sees whatever
    // flag and trigger type getSysConfig currently returns.
    val sysConfig = configurationService.getSysConfig
    if (sysConfig.autoTriageEnabled) {
      logger.info("Triggering automation service for new alert {}", alertId)
      val triggerType = sysConfig.autoTriageDefaultTriggerType
      // The alert id fills the request's issueId field.
      val autoTriageRequest = AutoTriageRequest(alertId, deviceId, ruleName, vendorName, triggerType)
      automationClient.triggerJob(autoTriageRequest)
    } else {
      logger.info("do not trigger automation to {} due to disabled config", alertId)
    }
  }
}

class AutomationServiceRestClient(client: HttpClient) extends AutoTriageTriggerTypeJsonProtocol {

  /**
   * Serializes the five case-class fields under their declared names, so adding or removing a
   * field in AutoTriageRequest means changing this arity.
   */
  implicit val alertAutomationRequestFormatter = jsonFormat5(AutoTriageRequest)

  private def getUri() = s"${client.scheme}://${client.host}:${client.port}/api/v1/jobs"

  def triggerJob(autoTriageRequest: AutoTriageRequest) = {
    import client.ec
    // The client's execution context and materializer are brought into implicit scope for building
    // and queueing the request below.
    implicit val materializer = client.materializer

    val request: HttpRequest = Post(getUri(), autoTriageRequest)

    // The call returns without waiting for the response; a non-success status or a failed request
    // is logged.
    client.queueAndLogFailures(request, retryable = false)
  }
}

case class AutoTriageRequest(issueId: String, deviceId: String, ruleName: String, vendorName: String, triggerType: AutoTriageTriggerType)

object AutomationService {
  /**
   * Both configs are read under the same "automation" key.
   */
  def apply(config: TypesafeConfiguration, system: ActorSystem, configurationService: ConfigurationService): AutomationService =
    new AutomationService(
      new AutomationServiceRestClient(
        HttpClient(
          ServicesConfiguration.getConfig("automation"),
          config.getConfig("automation")
        )(system)
      ),
      configurationService
    )
}
