/*
 * Models one evaluated alert for a device and rule: its severity, optional texts, open issue items
 * grouped by a string key, and resolved item identifiers under the same kind of key. RuleAlert is
 * tied to a configuration set, while SystemAlert has no configuration set and carries no evidence
 * or custom instructions. Each alert builds a RuleAlertKey for lookup and can return a copy with
 * its open items swapped.
 */
package com.daldatix.server.rules.manager.alerts.entities

import com.daldatix.server.common.AlertEvidence
import com.daldatix.server.rules.manager.alerts.entities.EvaluatedAlert.{IssueItems, ResolvedItems}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

object EvaluatedAlert {
  /**
   * Case class equality covers all four fields, so a Set keeps two items with the same key if
   * their header, description or evidence differ.
   */
  case class IssueItem(key: String, header: String, description: String, evidence: AlertEvidence)
  type IssueItems = Map[String, Set[IssueItem]]
  type ResolvedItems = Map[String, Set[String]]

  object IssueItems {
    /**
     * Lets callers write IssueItems() for an empty map without spelling out the type.
     */
    def apply(): IssueItems = Map()
  }

  object ResolvedItems {
    def apply(): ResolvedItems = Map()
  }
}

sealed trait EvaluatedAlert {
  def deviceId: String

  def ruleUniqueName: String

  def severity: AlertSeverity

  def headline: Option[String]

  def subHeadline: Option[String]

  def description: Option[String]

  def remediationInfo: Option[String]

  def alertItems: IssueItems

  def resolvedItems: ResolvedItems

  def evidence: AlertEvidence

  def customInstructions: Option[String]

  def lookupKey: RuleAlertKey

  def replaceAlertItems(issueItems: IssueItems): EvaluatedAlert
}

trait SystemEvaluatedAlert extends EvaluatedAlert {
  /**
   * SystemAlert has no constructor fields for these, so every system alert gets empty evidence and
   * no custom instructions.
   */
  override def evidence: AlertEvidence = AlertEvidence()

  override def customInstructions: Option[String] = None
}

trait RuleEvaluatedAlert extends EvaluatedAlert {
  def configurationSetId: Long
}

case class RuleAlert(
  deviceId: String,
  configurationSetId: Long,
  ruleUniqueName: String,
  severity: AlertSeverity,
  headline: Option[String],
  subHeadline: Option[String],
  description: Option[String],
  remediationInfo: Option[String],
  alertItems: IssueItems,
  resolvedItems: ResolvedItems,
  evidence: AlertEvidence,
  customInstructions: Option[String] = None) extends RuleEvaluatedAlert {
  
  /**
   * Alerts for the same device, configuration set id and rule name produce equal keys, whatever
   * their items or severity.
   */
  def lookupKey: RuleAlertKey = RuleAlertKey(deviceId, configurationSetId, ruleUniqueName)
  
  /**
   * copy keeps every other field, so replacing with IssueItems() returns the same alert with its
   * resolvedItems intact and no open items.
   */
  override def replaceAlertItems(issueItems: IssueItems): RuleAlert = copy(alertItems = issueItems)
}

case class SystemAlert(
  deviceId: String,
  ruleUniqueName: String,
  severity: AlertSeverity,
  headline: Option[String],
  subHeadline: Option[String],
  description: Option[String],
  remediationInfo: Option[String],
  alertItems: IssueItems,
  resolvedItems: ResolvedItems) extends SystemEvaluatedAlert {
  // System alerts have no configuration set, so the key uses 0
  override def lookupKey: RuleAlertKey = RuleAlertKey(deviceId, 0L, ruleUniqueName)
  
  override def replaceAlertItems(issueItems: IssueItems): SystemAlert = copy(alertItems = issueItems)
}
