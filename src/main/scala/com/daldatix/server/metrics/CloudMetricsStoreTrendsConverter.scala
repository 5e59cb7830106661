/*
 * Converts decrypted trends into tagged data-point series for the time-series store, and
 * translates between display metric names and lowercase hyphenated im names. Each name lookup
 * first searches the shared trend measurement list and falls back to a case-and-space convention.
 * The implicit class adds toDataPoints to DecryptedTrend, deriving tags, values, start time and
 * step from the trend's points.
 */
package com.daldatix.server.metrics

import com.daldatix.server.metrics.trends.DisplayUnits
import com.daldatix.server.metrics.trends.{GenericTrendConverter, Measurement}
import com.daldatix.timeseriesstore.db.DataPoints

object CloudMetricsStoreTrendsConverter {

  /**
   * A name missing from the measurement list uses the convention, so "Cpu Load" becomes
   * "cpu-load".
   */
  def toImName(metricName: String): String = {
    findMeasurementByName(metricName).map(_.imName).getOrElse(toImNameConvention(metricName))
  }

  private def toRrdNameConvention(imName: String): String = {
    imName.replace("-", " ").split(' ').map(_.capitalize).mkString(" ")
  }

  private def toImNameConvention(metricName: String): String = {
    metricName.toLowerCase.replace(" ", "-")
  }

  private def findMeasurementByName(metricName: String): Option[Measurement] = {
    GenericTrendConverter.trendMeasurements.find(_.name == metricName)
  }

  private def findMeasurementByImName(imName: String): Option[Measurement] = {
    GenericTrendConverter.trendMeasurements.find(_.imName == imName)
  }

  implicit class TrendToDataPointConverter(val trend: DecryptedTrend) extends AnyVal {
    def toDataPoints: DataPoints[Double] = {

      def toTags: Map[String, String] = {
        val measurement = findMeasurementByImName(trend.metricName)
        // The right side of ++ wins on key collisions, so these three tags override any same-named
        // tags the trend already has.
        var tags = trend.tags ++ Map(
          "deviceId" -> trend.deviceId,
          "im.dstype.displayType" -> measurement.map(_.displayUnits.displayName).getOrElse(DisplayUnits.Number.displayName),
          "im.name" -> measurement.map(_.name).getOrElse(toRrdNameConvention(trend.metricName)))
        trend.identifier.foreach { identifier =>
          tags = tags + ("identifier" -> identifier)
        }
        trend.vsName.foreach { vsName =>
          tags = tags + ("vs.name" -> vsName)
        }
        tags
      }
      val tags = toTags
      // Each value is wrapped in Some, so the series has no gaps.
      val points = trend.points.map(point => Some(point.value))
      // An empty trend gets start time 0.
      val startTime = if (points.nonEmpty) {
        trend.points.head.timestamp
      } else {
        0
      }
      // step is the distance between the first two points, or one minute by default
      val step = if (points.size > 1) {
        trend.points.tail.head.timestamp - trend.points.head.timestamp
      } else {
        RdfsTimeSeriesMetricStoreService.DEFAULT_STEP
      }
      DataPoints[Double](
        tags = tags,
        points = points,
        startTimestamp = startTime,
        step = step)
    }
  }

}
