/*
 * Converts an evaluated alert into an alert model by copying its fields into an alert builder,
 * stamping every time field with the evaluation time, and turning each group of issue items into
 * alert items. Rule alerts carry their configuration set id, while system alerts carry none.
 */
package com.daldatix.server.rules.manager.alerts

import com.daldatix.server.rules.manager.alerts.entities.{EvaluatedAlert, RuleAlert, SystemAlert}
import com.daldatix.server.rules.manager.alerts.entities.EvaluatedAlert.IssueItem
import com.daldatix.server.sensor.models.managementprocess.alerts.AlertBuilder
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.{AlertItem, AlertModel}
import org.joda.time.DateTime

object AlertModelBuilder {

  /**
   * evaluationTime is read as epoch milliseconds by the DateTime constructor. For example, 0 gives
   * the epoch instant for the update, revalidation and creation times.
   */
  def from(evaluated: EvaluatedAlert, evaluationTime: Long, enableEarlySymptom: Boolean): AlertModel = {

    // mapValues keeps the group keys and converts each set of issue items lazily. The fold below
    // traverses it once.
    val alertItems = evaluated.alertItems.mapValues(convertToAlertItems(_, evaluationTime))
    val configId = evaluated match {
      case ruleAlert: RuleAlert => Some(ruleAlert.configurationSetId)
      case _: SystemAlert => None
    }

    val builder = new AlertBuilder()
      .withAlertType(Alerter.ALERT_TYPE)
      .withSeverity(evaluated.severity)
      .withUniqueId(evaluated.ruleUniqueName)
      .withAssociatedDeviceId(evaluated.deviceId)
      .withConfigurationSetId(configId)
      .withAlertNotes(Seq())
      .withUpdateTime(new DateTime(evaluationTime))
      .withRevalidationTime(new DateTime(evaluationTime))
      .withEvidence(evaluated.evidence)
      .withCreateTime(Some(new DateTime(evaluationTime)))
      .withEarlySymptom(enableEarlySymptom)

    // Optional text fields are set only when defined. The builder's return values are not
    // reassigned, and the same builder instance is built at the end.
    if (evaluated.headline.isDefined) builder.withHeadline(evaluated.headline.get)
    if (evaluated.subHeadline.isDefined) builder.withSubheadline(evaluated.subHeadline.get)
    if (evaluated.description.isDefined) builder.withDescription(evaluated.description.get)
    if (evaluated.remediationInfo.isDefined) builder.withRemediation(Alerter.REMEDIATION_DESCRIPTION_TITLE, evaluated.remediationInfo.get)
    if (evaluated.customInstructions.isDefined) builder.withTextBlock(Alerter.CUSTOM_INSTRUCTIONS_TITLE, evaluated.customInstructions.get)

    // Each group key is added together with its items as a sequence.
    alertItems.foldLeft(builder)((b, i) => b.withAlertItems(i._1, i._2.toSeq))

    builder.build()
  }

  def convertToAlertItems(issueItems: Set[IssueItem], evaluationTime: Long): Set[AlertItem] = {
    issueItems.map(item => new AlertItem(item.key, item.header, item.description, new DateTime(evaluationTime), item.evidence))
  }
}
