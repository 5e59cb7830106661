/*
 * Assembles an AlertModel step by step through a mutable, chainable builder. Each setter replaces
 * the private model with a modified copy and returns the same builder. Content blocks are appended
 * in call order and get positions from a shared generator. The remediation block is held aside
 * until build(), which checks the required fields and appends remediation after every earlier
 * block.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts

import com.daldatix.server.common.AlertEvidence
import com.daldatix.server.rules.manager.alerts.Alerter
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.{AlertItem, AlertModel, AlertNote, AlertSeverity}
import org.joda.time.DateTime

case class AlertBuilder() {
  /**
   * Seeded with 1, so generated positions leave 0 free for the description block.
   */
  private val positionGenerator = AlertBlockPositionGenerator.withInitialValue(1)
  /**
   * Holds remediation apart from the model so build() can append it after all other blocks. A
   * later withRemediation call overwrites an earlier one.
   */
  private var remediationBlock: Option[TextAlertBlock] = None

  /**
   * Required fields start as null and are checked in build(). updatedAt and revalidatedAt default
   * to the time the builder was created.
   */
  private var model = AlertModel(
    id = None,
    alertId = None,
    ruleUniqueId = null,
    headline = null,
    subHeadline = None,
    alertBlocks = Seq(),
    notes = Seq(),
    alertType = Alerter.ALERT_TYPE,
    severity = null,
    createdAt = None,
    updatedAt = DateTime.now,
    revalidatedAt = DateTime.now,
    isResolved = false,
    isAcked = false,
    associatedDeviceId = null,
    configurationSetId = None,
    domain = None,
    evidence = AlertEvidence(),
    cooldownAt = None,
    assignedUserId = None,
    earlySymptom = false)

  def withUniqueId(id: String): AlertBuilder = {
    model = model.copy(ruleUniqueId = id)
    this
  }
  def withId(id: String): AlertBuilder = {
    model = model.copy(id = Some(id))
    this
  }
  def withAlertId(id: Int): AlertBuilder = {
    model = model.copy(alertId = Some(id))
    this
  }
  def withHeadline(headlineStr: String): AlertBuilder = {
    model = model.copy(headline = headlineStr)
    this
  }
  def withSubheadline(subheadlineStr: String): AlertBuilder = {
    model = model.copy(subHeadline = Some(subheadlineStr))
    this
  }
  def withAlertType(alertType: String): AlertBuilder = {
    model = model.copy(alertType = alertType)
    this
  }
  def withSeverity(severity: AlertSeverity): AlertBuilder = {
    model = model.copy(severity = severity)
    this
  }
  def withCreateTime(timeStamp: Option[DateTime]): AlertBuilder = {
    model = model.copy(createdAt = timeStamp)
    this
  }
  def withUpdateTime(timeStamp: DateTime): AlertBuilder = {
    model = model.copy(updatedAt = timeStamp)
    this
  }
  def withAlertCooldownAt(timeStamp: Option[DateTime]): AlertBuilder = {
    model = model.copy(cooldownAt = timeStamp)
    this
  }
  def withRevalidationTime(timeStamp: DateTime): AlertBuilder = {
    model = model.copy(revalidatedAt = timeStamp)
    this
  }
  def withAlertNotes(notes: Seq[AlertNote]): AlertBuilder = {
    // Appends rather than replaces, so repeated calls accumulate notes in call order.
    model = model.copy(notes = model.notes ++ notes)
    this
  }
  def isResolved(resolved: Boolean): AlertBuilder = {
    model = model.copy(isResolved = resolved)
    this
  }
  def isAcked(acked: Boolean): AlertBuilder = {
    model = model.copy(isAcked = acked)
    this
  }
  def withAssociatedDeviceId(deviceId: String): AlertBuilder = {
    model = model.copy(associatedDeviceId = deviceId)
    this
  }
  def withConfigurationSetId(configurationSetId: Option[Long]): AlertBuilder = {
    model = model.copy(configurationSetId = configurationSetId)
    this
  }
  def withDomain(domainStr: String): AlertBuilder = {
    model = model.copy(domain = Some(domainStr))
    this
  }
  /**
   * Position 0 marks the description as first, but the block is still appended in call order.
   * After withTextBlock then withDescription, alertBlocks holds the text block first (generated
   * position) and the description second (position 0).
   */
  def withDescription(description: String): AlertBuilder = {
    // Description must be the first in the alert
    withAlertBlocks(Seq(TextAlertBlock(header = "Description", body = description, position = 0)))
    this
  }
  def withAlertItems(title: String, items: Seq[AlertItem]): AlertBuilder = {
    // Each content block takes the generator's next position, so positions follow the order of
    // these calls.
    withAlertBlocks(Seq(ItemsAlertBlock(header = title, items = items, position = positionGenerator.next)))
    this
  }
  def withTextBlock(title: String, content: String): AlertBuilder = {
    withAlertBlocks(Seq(TextAlertBlock(header = title, body = content, position = positionGenerator.next)))
    this
  }
  def withListBlock(title: String, items: Seq[String]): AlertBuilder = {
    withAlertBlocks(Seq(ListAlertBlock(header = title, items = items, position = positionGenerator.next)))
    this
  }
  def withRemediation(title: String, remediationInfo: String): AlertBuilder = {
    // Remediation must be the last block in the alert
    remediationBlock = Some(TextAlertBlock(header = title, body = remediationInfo, position = -1))
    this
  }
  def withEvidence(evidence: AlertEvidence): AlertBuilder = {
    model = model.copy(evidence = evidence)
    this
  }
  def withAssignee(userId: String): AlertBuilder = {
    model = model.copy(assignedUserId = Some(userId))
    this
  }
  def withEarlySymptom(earlySymptom: Boolean): AlertBuilder = {
    model = model.copy(earlySymptom = earlySymptom)
    this
  }

  def build(): AlertModel = {
    // require throws IllegalArgumentException when any of these four fields was never set.
    require(model.ruleUniqueId != null, "Unique ID is required")
    require(model.headline != null, "headline id is required")
    require(model.severity != null, "Severity is required")
    require(model.associatedDeviceId != null, "Device ID is required")

    // Add the remediation block as the last block
    remediationBlock.foreach(r ⇒ withAlertBlocks(Seq(r.copy(position = positionGenerator.next))))
    model
  }

  /**
   * The only path that changes alertBlocks. The public block methods call it and ignore its return
   * value.
   */
  private def withAlertBlocks(blocks: Seq[AlertBlock]): AlertBuilder = {
    model = model.copy(alertBlocks = model.alertBlocks ++ blocks)
    this
  }
}
