/*
 * Routes incoming metric samples to storage. Numeric values go through a normalization cache,
 * where the "im.dstype" tag picks the update method and the cache's callback writes the results
 * into the time-series store. JSON values go straight to the runtime store. Every insert is timed
 * with measure under its own name.
 */
package com.daldatix.timeseriesstore.db

import com.daldatix.timeseriesstore.MemoryRunTimeMetricStoreService
import com.daldatix.timeseriesstore.normalization.NormalizationCache
import org.json4s.JsonAST.JValue
import com.daldatix.apidata.metrics.TagsMap
import com.daldatix.timeseriesstore.model.DataPoint
import com.daldatix.utils.common.instrument.Instrumentation
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

class MetricStoreJavaAdapter(private[this] val store: TimeSeriesMetricStore[Double], private[this] val runTimeMetricStore:MemoryRunTimeMetricStoreService, val metricMeasurer: MetricMeasurer) extends Instrumentation {
	// Normalizes incoming values to one-minute steps before writing them to the store
	private val cache = new NormalizationCache(3 * 20 * 1000l, (tags: Map[String, String], timestamp: Long, value: Double) => {
	  store.insert(tags, timestamp, value)
	  })

	def insertDouble(tags: TagsMap, timeMili: Long, value: Double): Unit = {
	  // Option of a Double is always Some, because a primitive value is never null.
	  val v = DataPoint(tags, timeMili, Option(value))

	  // The data source type tag decides how the value is normalized
	  tags.get("im.dstype") match {
	    case Some("counter") => measure("insertDouble-counter") { cache.updateCounter(v) }
	    case Some("gauge") => measure("insertDouble-gauge") { cache.updateGauge(v) }
	    case Some("rate") => measure("insertDouble-rate") { cache.updateRate(v) }
	    // The name holds the Option as printed, e.g. "insertDouble-None" for a missing tag or
	    // "insertDouble-Some(foo)" for an unknown one.
	    case x => measure(s"insertDouble-$x") { cache.updateGauge(v) }
	  }
	}

	def insertJson(tags: Map[String, String], timeMili: Long, value: JValue): Unit = {
		// JSON values skip the normalization cache entirely.
		measure("insertJson") { runTimeMetricStore.insert(tags, timeMili, value) }
	}

	lazy val logger = org.slf4j.LoggerFactory.getLogger(this.getClass.getName);
}
