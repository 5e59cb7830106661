/*
 * MetricStatisticsGenerator turns each kind of metric in a registry into a JSON object. Gauges
 * give their value, counters their count, meters their rates, and histograms and timers their
 * count plus snapshot statistics. rates and snapshot build the shared fields, and toJs maps gauge
 * values of any type to JSON.
 */
package com.daldatix.utils.common.instrument.measures

import java.util.concurrent.TimeUnit

import com.codahale.metrics.{Metered, MetricRegistry, Snapshot}
import spray.json._

import scala.collection.JavaConverters._

/**
 * The statistics of a registry as JSON, one object per kind of metric, keyed by metric name.
 * Rates are per second, durations in milliseconds.
 */
object MetricStatisticsGenerator {

  def generateRegistryStatistics(registry: MetricRegistry): JsValue = JsObject(
    "gauges" -> JsObject(registry.getGauges.asScala.toMap.map { case (name, gauge) => name -> toJs(gauge.getValue) }),
    "counters" -> JsObject(registry.getCounters.asScala.toMap.map { case (name, counter) => name -> JsNumber(counter.getCount) }),
    "meters" -> JsObject(registry.getMeters.asScala.toMap.map { case (name, meter) => name -> JsObject(rates(meter)) }),
    "histograms" -> JsObject(registry.getHistograms.asScala.toMap.map { case (name, histogram) =>
      // Histogram values have no unit, so the divisor is 1 and they are reported as recorded.
      name -> JsObject(Map("count" -> JsNumber(histogram.getCount)) ++ snapshot(histogram.getSnapshot, 1))
    }),
    "timers" -> JsObject(registry.getTimers.asScala.toMap.map { case (name, timer) =>
      // Timer snapshots hold nanoseconds, and dividing by 1,000,000 gives milliseconds, e.g. a max
      // of 2,500,000 ns becomes 2.5.
      name -> JsObject(rates(timer) ++ snapshot(timer.getSnapshot, TimeUnit.MILLISECONDS.toNanos(1)))
    })
  )

  private def rates(metered: Metered): Map[String, JsValue] = Map(
    "count" -> JsNumber(metered.getCount),
    "mean_rate" -> JsNumber(metered.getMeanRate),
    "m1_rate" -> JsNumber(metered.getOneMinuteRate),
    "m5_rate" -> JsNumber(metered.getFiveMinuteRate),
    "m15_rate" -> JsNumber(metered.getFifteenMinuteRate)
  )

  private def snapshot(snapshot: Snapshot, divisor: Double): Map[String, JsValue] = Map(
    "min" -> JsNumber(snapshot.getMin / divisor),
    "max" -> JsNumber(snapshot.getMax / divisor),
    "mean" -> JsNumber(snapshot.getMean / divisor),
    "stddev" -> JsNumber(snapshot.getStdDev / divisor),
    "p50" -> JsNumber(snapshot.getMedian / divisor),
    "p75" -> JsNumber(snapshot.get75thPercentile / divisor),
    "p95" -> JsNumber(snapshot.get95thPercentile / divisor),
    "p99" -> JsNumber(snapshot.get99thPercentile / divisor)
  )

  private def toJs(value: Any): JsValue = value match {
    case n: Int => JsNumber(n)
    case n: Long => JsNumber(n)
    // NaN and infinite values have no JSON number form, so they fall through to the string case,
    // e.g. NaN becomes the string "NaN".
    case n: Double if !n.isNaN && !n.isInfinite => JsNumber(n)
    case n: Float if !n.isNaN && !n.isInfinite => JsNumber(n.toDouble)
    case b: Boolean => JsBoolean(b)
    // A null gauge value matches none of the typed cases above, so it reaches this one.
    case null => JsNull
    case other => JsString(other.toString)
  }
}
