/*
 * Nests time-series data points two levels deep: per issue, then per item of that issue, each
 * keyed by its string id.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts

import com.daldatix.timeseriesstore.db.BaseDataPoints

case class IssueMetricsData(
  issueId: String,
  metrics: Seq[BaseDataPoints],
  issueItems: Seq[IssueItemMetricsData])

case class IssueItemMetricsData(
  issueItemId: String,
  metrics: Seq[BaseDataPoints])
