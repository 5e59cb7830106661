/*
 * Holds the metric tags behind an alert in two sets, time-series and snapshot. The + operator
 * merges the tags set by set, and - removes the other evidence's tags from each set.
 */
package com.daldatix.server.common

import com.daldatix.server.common.data.MetricTags

case class AlertEvidence(timeSeriesMetrics: Set[MetricTags] = Set(), snapshotMetrics: Set[MetricTags] = Set()) {

  def +(other: AlertEvidence) = {
    copy(timeSeriesMetrics = timeSeriesMetrics ++ other.timeSeriesMetrics, snapshotMetrics = snapshotMetrics ++ other.snapshotMetrics)
  }

  def -(other: AlertEvidence) = {
    copy(timeSeriesMetrics = timeSeriesMetrics -- other.timeSeriesMetrics, snapshotMetrics = snapshotMetrics -- other.snapshotMetrics)
  }
}
