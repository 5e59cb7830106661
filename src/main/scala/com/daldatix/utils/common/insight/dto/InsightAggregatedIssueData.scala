/*
 * Models three aggregated-issue events (creation, resolution and alert attachment) as InsightEvent
 * values. Each pairs a fixed table key with a flat spray-json object keyed by fixed column names,
 * and all share the Aggregated_Issue_UID field.
 */
package com.daldatix.utils.common.insight.dto

import com.daldatix.utils.common.insight.InsightEvent
import spray.json._

case class InsightAggregatedIssueCreatedData(issueId: String, createdAt: Long, instanceId: String) extends InsightEvent {
  override def tableKey: String = "aggregated_issue_created"

  /**
   * The Long timestamp is written unchanged, with no unit conversion, so a createdAt of 1700
   * becomes the JSON number 1700.
   */
  override def toJsonObject() = JsObject(
    "Aggregated_Issue_UID" -> JsString(issueId),
    "Create_DateTime" -> JsNumber(createdAt),
    "Instance_UID" -> JsString(instanceId)
  )
}

case class InsightAggregatedIssueResolvedData(issueId: String, resolvedAt: Long) extends InsightEvent {
  override def tableKey: String = "aggregated_issue_resolved"

  /**
   * Only the issue id and resolve time are emitted; no instance id is carried.
   */
  override def toJsonObject() = JsObject(
    "Aggregated_Issue_UID" -> JsString(issueId),
    "Resolve_DateTime" -> JsNumber(resolvedAt)
  )
}

case class InsightAggregatedIssueAlertAddedData(issueId: String, alertId: String, createdAt: Long) extends InsightEvent {
  override def tableKey: String = "aggregated_issue_alert_added"

  /**
   * Create_DateTime here is the time the alert was added.
   */
  override def toJsonObject() = JsObject(
    "Aggregated_Issue_UID" -> JsString(issueId),
    "Alert_UID" -> JsString(alertId),
    "Create_DateTime" -> JsNumber(createdAt)
  )
}
