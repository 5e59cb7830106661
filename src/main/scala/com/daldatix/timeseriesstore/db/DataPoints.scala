/*
 * Models time series of optional values: a generic series hides its element type behind an
 * abstract type member plus TypeTag, so differently typed series can share one collection, while a
 * metric series stores Double points with their own timestamps.
 */
package com.daldatix.timeseriesstore.db

import scala.reflect.runtime.universe._

// base trait that allows to have a collection of DataPoints[T]
trait BaseDataPoints {
  type DataPointsType

  def points: Seq[Option[DataPointsType]]

  def tags: Map[String, String]

  def startTimestamp: Long

  def step: Long

  def tag: TypeTag[DataPointsType]

  /**
   * Empty when the tags hold no "ind.name" entry.
   */
  def indName: String = tags.getOrElse("ind.name", "")
}

/**
 * Step defaults to -1 when omitted; the implicit TypeTag is kept as tag so holders of a
 * BaseDataPoints can inspect T at runtime.
 */
case class DataPoints[T](
                          tags: Map[String, String],
                          points: Seq[Option[T]],
                          startTimestamp: Long,
                          step: Long = -1
                        )(implicit t: TypeTag[T]) extends BaseDataPoints {
  type DataPointsType = T
  val tag = t
}

case class MetricDataPoints(
                             metricName: String,
                             domain: String,
                             deviceId: String,
                             identifier: String,
                             metricType: String,
                             metricUnits: String,
                             startTime: Long,
                             step: Long,
                             points: Seq[MetricDataPoint]
                           )

case class MetricDataPoint(value: Option[Double], timestamp: Long)
