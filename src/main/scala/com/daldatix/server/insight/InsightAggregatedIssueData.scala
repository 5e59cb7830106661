/*
 * Builds insight records for an aggregated issue's creation, resolution and added alerts, turning
 * each optional Joda DateTime into epoch milliseconds and using the current time when it is
 * absent.
 */
package com.daldatix.server.insight

import com.daldatix.apidata.issue.AggregatedIssue
import com.daldatix.server.sensor.Manager
import com.daldatix.utils.common.insight.dto._
import org.joda.time.DateTime

object InsightAggregatedIssueData {

  /**
   * Only the created record carries the customer id from Manager.getCustomerId; with createdAt
   * None it gets the moment of this call.
   */
  def created(aggregatedIssue: AggregatedIssue): InsightAggregatedIssueCreatedData = {
    InsightAggregatedIssueCreatedData(aggregatedIssue.id, aggregatedIssue.createdAt.getOrElse(DateTime.now()).getMillis, Manager.getCustomerId)
  }

  def resolved(aggergatedIssueId: String, resolvedAt: Option[DateTime]): InsightAggregatedIssueResolvedData = {
    InsightAggregatedIssueResolvedData(aggergatedIssueId, resolvedAt.getOrElse(DateTime.now()).getMillis)
  }

  def alertAdded(id: String, alertId: String, timestamp: Option[DateTime]): InsightAggregatedIssueAlertAddedData = {
    InsightAggregatedIssueAlertAddedData(id, alertId, timestamp.getOrElse(DateTime.now()).getMillis)
  }
}
