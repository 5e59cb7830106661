/*
 * Turns one rule evaluation's status tree into alert service calls: OK results resolve an alert or
 * start its cooldown, unknowns update an alert, and issues open one. The three groups are handled
 * in that order, all sharing the same metadata, evaluation time and cooldown flag. Unknowns and
 * issues are first parsed into rule alerts. Parse failures are logged and skipped, so one bad
 * entry does not stop the rest.
 */
package com.daldatix.server.rules.manager.alerts

import com.daldatix.ruleengine.{Issue, OK, Scope, StatusTree, Unknown}
import com.daldatix.server.alerts.AlertService
import com.daldatix.server.configuration.ConfigurationService
import com.daldatix.server.rules.{RuleLogging, RuleMetadata}

class RuleAlertsProducer(alertParser: RuleAlertParser, alertService: AlertService, enableCooldown: Boolean, configurationService: ConfigurationService) extends RuleLogging {
  import Scope._

  def handleAlerts(tree: StatusTree, metadata: RuleMetadata, evaluationTime: Long): Unit = {
    handleOKs(metadata, tree.oks, evaluationTime)
    handleUnknowns(metadata, tree.unknowns, evaluationTime)
    handleIssues(metadata, tree.issues, evaluationTime)
  }

  private def handleOKs(metadata: RuleMetadata, oks: Set[OK], evaluationTime: Long): Unit = {
    oks.foreach(successDevice => {
      // Every OK scope must carry a device id, because .get throws NoSuchElementException when it
      // is absent.
      val deviceId = successDevice.scope.getDeviceId.get
      val configuration = successDevice.scope.getConfiguration

      alertService.resolveAlertOrEnterCooldown(deviceId, metadata, configuration, evaluationTime, false, enableCooldown)
    })
  }

  private def handleIssues(metadata: RuleMetadata, issues: Set[Issue], evaluationTime: Long): Unit = {
    issues.foreach(issue => alertParser.parse(issue, metadata) match {
      case Right(alert) =>
        ruleLog(metadata).debug("HandleIssues: Posting new alert with lookupKey = {}.", alert.lookupKey)
        val earlySymptomConfig = getEarlySymptomConfig(alert)
        alertService.openAlert(alert, metadata, issue.scope.getConfiguration, evaluationTime, enableCooldown, false, earlySymptomConfig)

      case Left(message) => ruleLog(metadata).error("Failed to parse alert from issue. Cause: {}. Issue: {}", message, issue)
    })
  }

  private def handleUnknowns(metadata: RuleMetadata, unknowns: Set[Unknown], evaluationTime: Long): Unit = {
    unknowns.foreach(unknown => alertParser.parse(unknown, metadata) match {
      case Right(alert) =>
        // An empty item set only changes the log message. updateAlert is called in both cases with
        // the same arguments.
        if (alert.alertItems.nonEmpty) {
          ruleLog(metadata).debug("HandleUnknowns: Posting new alert with lookupKey = {}.", alert.lookupKey)
        }
        else {
          ruleLog(metadata).debug("HandleUnknowns: auto-resolving alert with lookupKey {}", alert.lookupKey)
        }
        val earlySymptomConfig = getEarlySymptomConfig(alert)
        alertService.updateAlert(alert, unknown.scope.getDeviceId.get, metadata, unknown.scope.getConfiguration, evaluationTime, enableCooldown, earlySymptomConfig)

      case Left(message) => ruleLog(metadata).error("Failed to parse alert from unknown. Cause: {}. Unknown: {}", message, unknown)
    })
  }

  /**
   * Reads the early symptom configuration from the configuration service on every call.
   */
  private def getEarlySymptomConfig(alert: entities.RuleAlert): ConfigurationService.EarlySymptomConfig = {
    configurationService.getEarlySymptomConfig
  }
}
