/*
 * Answers tag and time-series queries from an in-memory store of Double series, timing each call
 * with measure and marking throughput meters with result counts. A series query narrows the
 * caller's condition to the requested metric name and moves the start of the window one minute
 * later. It then drops series with no data points and checks each remaining series' recorded
 * element type against the requested A before casting. A type mismatch turns into a failure that
 * records the query's name, condition and time range.
 */
package com.daldatix.timeseriesstore

import com.daldatix.apidata.metrics.Metric
import com.daldatix.apidata.time.TimeSpan
import com.daldatix.server.common.data._
import com.daldatix.server.common.data.conditions._
import com.daldatix.timeseriesstore.db._
import com.daldatix.utils.common.instrument.Instrumentation
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.EitherHelper
import com.daldatix.utils.common.boot.config.TypesafeConfiguration

import scala.reflect.runtime.universe._

case class InMemoryTimeSeriesDao(config: TypesafeConfiguration, store: TimeSeriesMetricStore[Double], metricMeasurer: MetricMeasurer) extends BaseTimeSeriesDao(config) with Instrumentation {

  import InMemoryTimeSeriesDao._

  override def historyCapacity: TimeSpan = measure("historyCapacity", {
    store.capacity
  })

  /**
   * Distinct tag combinations come straight from the store, so this always returns Right, and the
   * tags_throughput meter is marked with how many combinations came back.
   */
  override def selectTags(keys: Set[String], condition: TagsStoreCondition, optionalKeys: Set[String]): Either[TagsStoreFailure, Set[Map[String, String]]] = measure("selectTags", {

    val tags = store.fetchTagsDistinctValues(keys, condition, optionalKeys)

    val tagsThroughput = metricMeasurer.getMeter("com.daldatix.server.timeseriesstore.InMemoryTimeSeriesDao.tags_throughput")
    tagsThroughput.mark(tags.size)

    Right(tags)
  })

  override protected def getTimeSeriesEntries[A: TypeTag](name: String, condition: TagsStoreCondition, from: Long, to: Long): Either[TagsStoreFailure, Set[TaggedTimeSeries[A]]] = measure("selectTimeSeriesEntries", {
    // We want histories to be queried by metric name.
    val fullCondition = condition &* Equals(Metric.MetricNameTag, name)

    // Align the query with the shifted timestamp of history entries.
    val alignedFrom = from + HISTORY_TO_TIMESTAMP_TRANSFORMATION_CONSTANT

    // Run the query
    val entries = store.find(fullCondition, alignedFrom, to, Set()) // No need to bring back any tags.

    // Filter out any entries with 0 data points.
    val nonEmptyEntries = entries.filter(!_.points.flatten.isEmpty)

    // Each series is converted on its own, and EitherHelper.reduce folds the resulting set of
    // Eithers into one result.
    val eitherTimeSeriesEntriesOrFailure: Either[TagsStoreFailure, Set[TaggedTimeSeries[A]]] = EitherHelper.reduce(nonEmptyEntries.map(
      metric => toTimeSeries[A](metric)
    ).toSet)

    val timeSeriesEntriesThroughput = metricMeasurer.getMeter("com.daldatix.server.timeseriesstore.InMemoryTimeSeriesDao.entries_throughput")
    // When the result is a failure, getOrElse yields an empty set, so the meter is marked with 0.
    timeSeriesEntriesThroughput.mark(eitherTimeSeriesEntriesOrFailure.right.getOrElse(Set()).size)

    // Map the left side into a more informative message.
    eitherTimeSeriesEntriesOrFailure.left.map(failure => TagsStoreFailure(
      s"Failed to query time-series entries. Name: '$name'. Condition: $condition. From: $from. To: $to", Some(failure)))
  })

  /**
   * Uses a subtype check on the runtime type recorded in metric.tag, so the cast only happens when
   * that type conforms to A; a String series requested as Double returns Left naming both types.
   */
  private def toTimeSeries[A: TypeTag](metric: DataPoints[_]): Either[TagsStoreFailure, TaggedTimeSeries[A]] = {
    metric.tag.tpe match {
      case ttype if ttype <:< typeOf[A] =>
        Right(TaggedTimeSeries(metric.points.asInstanceOf[TimeSeries[A]], metric.tags, metric.step))
      case ttype => Left(TagsStoreFailure(s"Time series type ($ttype) isn't of the expected type (${typeOf[A]})"))
    }
  }
}

object InMemoryTimeSeriesDao {
  /**
   * 60,000 ms, added to the start of every series query window.
   */
  final val HISTORY_TO_TIMESTAMP_TRANSFORMATION_CONSTANT = TimeSpan.fromMinutes(1).toMilliseconds // One minute.
}
