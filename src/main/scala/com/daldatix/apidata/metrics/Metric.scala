package com.daldatix.apidata.metrics

import spray.json.JsValue

/**
 * One measured value of a device, identified by its tags.
 */
sealed trait Metric {
  def tags: Map[String, String]

  def value: Any

  def timeStamp: Long

  def name: String = tags(Metric.MetricNameTag)

  /**
   * This metric with the given tags added; on a key clash the given tag wins.
   */
  def withTags(moreTags: Map[String, String]): Metric
}

object Metric {
  val MetricNameTag: String = GlobalTags.MetricNameTag
  /**
   * The step of the metric's time series, in seconds.
   */
  val TsStepTag = "im.step"
}

case class DoubleMetric(tags: Map[String, String], value: Double, timeStamp: Long) extends Metric {
  override def withTags(moreTags: Map[String, String]): DoubleMetric = copy(tags = tags ++ moreTags)
}

case class ComplexMetric(tags: Map[String, String], value: JsValue, timeStamp: Long) extends Metric {
  override def withTags(moreTags: Map[String, String]): ComplexMetric = copy(tags = tags ++ moreTags)
}

/**
 * Metrics sent by a collector; tags are common to all of them.
 */
case class MetricMessage(metrics: Seq[Metric], tags: Map[String, String])
