/*
 * Serves JValue time series from a MemoryRunTimeMetricDatabase through the TimeSeriesMetricStore
 * interface. Inserts wrap the value in Some inside a DataPoint and hand it to the database. Reads
 * delegate to the database and then keep only series whose tags contain every requested key. Tag
 * key and value listings come from the database index.
 */
package com.daldatix.timeseriesstore

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.server.common.data.conditions._
import com.daldatix.timeseriesstore.db._
import com.daldatix.timeseriesstore.model.{DataPoint, EvalContext}
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import org.json4s.JsonAST.JValue

class MemoryRunTimeMetricStoreService(config: TypesafeConfiguration, db: MemoryRunTimeMetricDatabase, metricMeasurer: MetricMeasurer) extends TimeSeriesMetricStore[JValue] {
  override def capacity: TimeSpan = db.capacity

  override def insert(tags: Map[String,String], timestamp: Long, value: JValue) = {
    db.update(DataPoint(tags, timestamp, Some(value)))
  }

  override def fetchTagsDistinctValues(tagKeys: Set[String], condition:TagsStoreCondition , optionalKeys: Set[String]) :Set[Map[String, String]] = {
    db.fetchTagsDistinctValues(tagKeys, condition, optionalKeys)
  }

  /**
   * An empty tagKeys is a subset of any key set, so nothing is filtered; with tagKeys = {host,
   * region}, a series tagged only {host} is dropped.
   */
  override def findLast(condition: TagsStoreCondition, tagKeys: Set[String]) : Seq[DataPoints[JValue]] = {
    val dataPoints = db.findLast(condition)

    dataPoints.filter { point =>
      (tagKeys.subsetOf(point.tags.keySet))
    }
  }

  override def find(condition: TagsStoreCondition, from: Long, until: Long, tagKeys: Set[String]) : Seq[DataPoints[JValue]] = {
    // The context carries only from and until; no step size is passed here.
    val dataPoints = db.find(EvalContext(from, until), condition)

    dataPoints.filter { point =>
      (tagKeys.subsetOf(point.tags.keySet))
    }
  }

  override def getKeys: Set[String] = db.index.keySet

  override def getValues(key: String): Set[String] = db.index.valueSet(key)
}
