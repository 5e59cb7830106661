/*
 * Turns the first value of a numeric series into display text chosen by the series' display-type
 * tag. The format method reads that tag through TagsMap and picks a rendering: scaled byte sizes,
 * percentages, day-and-clock durations, up/down or yes/no flags, trimmed numbers or a US full
 * date. Other tag values become a unit suffix, and a missing tag gives the raw number.
 */
package com.daldatix.server.liveconfiguration

import java.text.DecimalFormat
import java.util.Locale

import com.daldatix.apidata.metrics.TagsMap
import com.daldatix.server.liveconfiguration.DoubleMetricFormatter._
import com.daldatix.timeseriesstore.db.DataPoints
import org.joda.time.format.DateTimeFormat

class DoubleMetricFormatter extends MetricFormatter[Double] {
  def format(point: DataPoints[Double]): String =

    new TagsMap(point.tags).get(displayTypeTag) match {
      case Some("bytes") => humanReadableBytes(point.points.head.get.toLong)
      // The input is in kilobytes, so it is scaled to bytes first: 2 becomes 2048 and prints as
      // 2.00 KB.
      case Some("kilobytes") | Some("kbytes") => humanReadableBytes((point.points.head.get * Kb).toLong)
      case Some("percentage") => f"${point.points.head.get}%2.2f%%"
      case Some("duration") => // here it is assumed that it is in ms
        // Example: 90061000 gives 90061 seconds, which prints as 1 days 01:01:01.
        val durationSeconds = point.points.head.get.toLong / 1000

        val days = durationSeconds / 86400
        val hours = (durationSeconds % 86400) / 3600
        val minutes = (durationSeconds % 3600) / 60
        val seconds = durationSeconds % 60

        f"$days%01d days $hours%02d:$minutes%02d:$seconds%02d"
      case Some("state") => if (point.points.head.get == 1d) "UP/ACTIVE" else "DOWN/INACTIVE"
      case Some("boolean") => if (point.points.head.get == 1d) "YES" else "NO"
      case Some("number") => humanReadableNumber(point.points.head.get)
      case Some("date") =>
        val format = DateTimeFormat.fullDateTime()
          .withLocale(Locale.US)

        // The value is taken as epoch seconds and multiplied by 1000 because Joda prints from
        // milliseconds.
        format.print(point.points.head.get.toLong * 1000)
      // Any other display type is appended as a unit, e.g. 5.0 with "req/s" gives 5.0 req/s.
      case Some(s) => point.points.head.get.toString + " " + s
      case None => point.points.head.get.toString
    }

  /**
   * Picks the largest 1024-based unit not above the value and shows two decimals, e.g. 1536 gives
   * 1.50 KB.
   */
  private def humanReadableBytes(bytes: Long): String = {
    if (bytes < Kb) {
      f"$bytes byte"
    } else if (bytes >= Kb && bytes < Mb) {
      f"${(bytes.toDouble / Kb.toFloat).toFloat}%2.2f KB"
    } else if (bytes >= Mb && bytes < Gb) {
      f"${(bytes.toDouble / Mb.toFloat).toFloat}%2.2f MB"
    } else if (bytes >= Gb && bytes < Tb) {
      f"${(bytes.toDouble / Gb.toFloat).toFloat}%2.2f GB"
    } else if (bytes >= Tb && bytes < Pb) {
      f"${(bytes.toDouble / Tb.toFloat).toFloat}%2.2f TB"
    } else if (bytes >= Pb && bytes < Eb) {
      f"${(bytes.toDouble / Pb.toFloat).toFloat}%2.2f PB"
    } else if (bytes >= Eb) {
      f"${(bytes.toDouble / Eb.toFloat).toFloat}%2.2f EB"
    } else {
      bytes.toString
    }
  }

  /**
   * Keeps at most two fraction digits and drops trailing zeros, e.g. 3.14159 gives 3.14 and 2.0
   * gives 2.
   */
  private def humanReadableNumber(number: Double): String = {
    new DecimalFormat("###.##").format(number)
  }
}

object DoubleMetricFormatter {
  val displayTypeTag = "im.dstype.displayType"

  private val Kb: Long = 1024
  private val Mb: Long = Kb * 1024
  private val Gb: Long = Mb * 1024
  private val Tb: Long = Gb * 1024
  private val Pb: Long = Tb * 1024
  private val Eb: Long = Pb * 1024
}
