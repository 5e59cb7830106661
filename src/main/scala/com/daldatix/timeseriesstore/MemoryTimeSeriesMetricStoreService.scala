/*
 * Serves Double time series from a MemoryTSDatabase through the TimeSeriesMetricStore interface.
 * Inserts wrap the value in Some inside a DataPoint. Range queries build an evaluation context
 * with a step size read once from configuration. Range and latest-value queries both keep only
 * series whose tags include every requested key. Key and value listings come from the database
 * index.
 */
package com.daldatix.timeseriesstore

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.server.common.data.conditions._
import com.daldatix.timeseriesstore.db._
import com.daldatix.timeseriesstore.model.{DataPoint, EvalContext}
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import org.slf4j.LoggerFactory

class MemoryTimeSeriesMetricStoreService(config: TypesafeConfiguration, db: MemoryTSDatabase, val metricMeasurer: MetricMeasurer) extends TimeSeriesMetricStore[Double] {

  lazy val logger = LoggerFactory.getLogger(this.getClass.getName)

  /**
   * Read once when the object is built and then reused in the context of every range query.
   */
  val step = config.getLong("time-series.step-size")

  def insert(tags: Map[String,String], timeStampMili: Long, value: Double) = db.update(DataPoint(tags, timeStampMili, Some(value)))

  /**
   * tagKeys defaults to an empty set, which keeps every series the database returns.
   */
  override def find(condition: TagsStoreCondition, startTimeMillis: Long, endTimeMillis: Long, tagKeys: Set[String] = Set()): Seq[DataPoints[Double]] = {
    val context = EvalContext(from = startTimeMillis, until = endTimeMillis, step = step)

    val dataPoints = db.find(context, condition)

    val filtered = dataPoints.filter {
      point => (tagKeys.subsetOf(point.tags.keySet))
    }

    filtered
  }

  override def findLast(condition: TagsStoreCondition, tagKeys: Set[String] = Set()): Seq[DataPoints[Double]] = {
    val dataPoints = db.findLast(condition)

    dataPoints.filter {
      point => (tagKeys.subsetOf(point.tags.keySet))
    }
  }

  /**
   * The condition defaults to True, so callers can omit it to match every series; optionalKeys is
   * passed through unchanged.
   */
  def fetchTagsDistinctValues(tagKeys: Set[String], condition:TagsStoreCondition = True, optionalKeys: Set[String]) :Set[Map[String, String]] = {
    db.fetchTagsDistinctValues(tagKeys, condition, optionalKeys)
  }

  override def getKeys: Set[String] = db.index.keySet

  override def getValues(key: String): Set[String] = db.index.valueSet(key)

  /**
   * Whatever the database reports; InMemoryTimeSeriesDao exposes this as historyCapacity.
   */
  override def capacity: TimeSpan =
    db.capacity
}
