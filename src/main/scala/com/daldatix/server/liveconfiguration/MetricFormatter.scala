package com.daldatix.server.liveconfiguration

import com.daldatix.timeseriesstore.db.DataPoints

/**
  * MetricFormatter allows live config to format the metric value according to its type.
  *
  * @tparam A type of data points.
  */
trait MetricFormatter[A] {
  /**
   * Both implementations read only the first point and return display text.
   */
  def format(points: DataPoints[A]): String
}
