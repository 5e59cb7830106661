package com.daldatix.server.metrics.trends

import com.daldatix.apidata.metrics.{DoubleMetric, Metric}

/**
 * A generic implementation of a converter from any metric with a double value to another metric with a double value.
 *
 * @param metricName The name of the metric to convert from.
 * @tparam M2 The type of the metric to convert to.
 */
abstract class GenericSimpleTrendConverter[M2 <: SimpleDoubleM2](metricName: String)
  extends MetricToTrendConverter {

  /**
   * Only an exact match on the metric-name tag converts; metrics lacking that tag are never
   * accepted.
   */
  override def canConvert(metric: Metric): Boolean = metric.tags.get(Metric.MetricNameTag) match {
    case Some(name) if metricName == name => true
    case _ => false
  }

  override def convert(metric: Metric): Either[String, M2] =
    // Both iTime and dTime take the metric's own timestamp and expire is 0; non-double metrics
    // yield the Left message instead.
    parseUsage(metric).right map (usage => generateM2(usage, metric.timeStamp, metric.timeStamp, 0))

  protected def generateM2(data: Double, iTime: Long, dTime: Long, expire: Long): M2

  private def parseUsage(metric: Metric): Either[String, Double] = {
    metric match {
      case DoubleMetric(_, value, timestamp) => Right(value)
      case _ => Left(s"Metric doesn't have a double value: $metric")
    }
  }
}
