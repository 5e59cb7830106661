/*
 * Turns a Metric into an optional PaddedMeasurement. Metrics whose "im.name" tag is in the
 * exclusion list, or that no converter accepts, give Right(None). Otherwise the first accepting
 * converter builds the measurement, which is paired with metadata read from the metric's tags. A
 * Left carries an error message from the converter or from a missing device-id tag.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.apidata.metrics.{ GlobalTags, Metric }
import com.daldatix.server.rememberall.base.implicits.{ EntityBaseMeta, PaddedMeasurement }
import com.daldatix.server.rememberall.measurements.entities.base.MeasurementVersion2Base

class MetricToTrendableConverter(excludeTrends: Seq[String], trendConverters: MetricToTrendConverter*) {

  def toTrend(metric: Metric): Either[String, Option[PaddedMeasurement]] = {

    // A metric with no "im.name" tag is never excluded, because exists on None is false.
    metric.tags.get("im.name").exists(excludeTrends.contains) match {
      case true => Right(None)
      // Converters are tried in the order passed in, and only the first whose canConvert is true
      // is used, so that order sets precedence.
      case false => trendConverters.find(_.canConvert(metric)) match {
        case None            => Right(None)
        // A Left from the converter stops here, so the metadata is read only after conversion
        // succeeds.
        case Some(converter) => converter.convert(metric).right.flatMap(trend => toMeta(metric).right.map(meta => Some(PaddedMeasurement(trend, meta))))
      }
    }
  }

  private def toMeta(metric: Metric): Either[String, EntityBaseMeta] =
    // A missing "vs.name" tag falls back to "OS", and the third field is always the empty string.
    parseDeviceId(metric).right.map(id => EntityBaseMeta(id, metric.tags.get("vs.name").getOrElse("OS"), ""))

  private def parseDeviceId(metric: Metric): Either[String, String] =
    metric.tags.get(GlobalTags.DeviceId) match {
      case Some(id) => Right(id)
      case None     => Left(s"Couldn't parse device-id from metric with tags: ${metric.tags}")
    }
}

trait MetricToTrendConverter {

  def canConvert(metric: Metric): Boolean

  def convert(metric: Metric): Either[String, MeasurementVersion2Base]
}
