package com.daldatix.server.metrics.trends

import com.daldatix.apidata.metrics.{DoubleMetric, Metric}

/**
 * A generic implementation of a converter from any metric with a double value to another metric with a double value.
 *
 * @param metricName The name of the metric to convert from.
 * @tparam M2 The type of the metric to convert to.
 */
abstract class GenericParamTrendConverter[M2 <: ParamDoubleM2]
(metricName: String, paramTags: String*)
  extends MetricToTrendConverter {

  override def canConvert(metric: Metric): Boolean = metric.tags.get(Metric.MetricNameTag) match {
    case Some(name) if metricName == name => true
    case _ => false
  }

  /**
   * Timestamps and expire are set as in the simple converter.
   */
  override def convert(metric: Metric): Either[String, M2] =
    // Builds a one-element list keyed by the paramTags values joined with "-" in their given
    // order; a missing tag becomes "unknown", e.g. "eth0-unknown".
    parseUsage(metric).right map (usage => generateM2(List(
      (paramTags.map(tag => metric.tags.get(tag).getOrElse("unknown")).mkString("-"), usage)),
      metric.timeStamp, metric.timeStamp, 0))

  protected def generateM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long): M2

  private def parseUsage(metric: Metric): Either[String, Double] = {
    metric match {
      case DoubleMetric(_, value, _) => Right(value)
      case _ => Left(s"Metric doesn't have a double value: $metric")
    }
  }
}
