/*
 * Wraps another MetricsTagsDao with two size-bounded Guava loading caches, key to value and value
 * to key, and each loads a miss from the wrapped DAO. Both cache sizes are published as gauges in
 * the measurer's registry. A value with no key is inserted through the wrapped DAO, and its cache
 * entry is then refreshed.
 */
package com.daldatix.server.metrics

import com.codahale.metrics.Gauge
import com.google.common.cache.{CacheBuilder, CacheLoader}
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import scalikejdbc._

class MetricsTagsCacheStore(metricsDao: MetricsTagsDao, capacity: Long)(implicit val metricMeasurer : MetricMeasurer) extends MetricsTagsDao  {

	metricMeasurer.registry.register("MetricsTagsCacheStore.keyToValueCache.size", new Gauge[Long] {
		override def getValue: Long = {
			keyToValueCache.size()
		}
	})

	metricMeasurer.registry.register("MetricsTagsCacheStore.valueToKeyCache.size", new Gauge[Long] {
		override def getValue: Long = {
			valueToKeyCache.size()
		}
	})

	/**
	 * Keys are cached as strings and parsed back with toLong when a miss is loaded.
	 */
	private val keyToValueCache = CacheBuilder.newBuilder()
		.maximumSize(capacity)
		.build(
			new CacheLoader[String, Option[String]]() {
				def load(key: String) = {
					// No session is in scope here, so loads use the trait's AutoSession default,
					// not the caller's session.
					metricsDao.getValueByKey(key.toLong)
				}
			})

	private val valueToKeyCache = CacheBuilder.newBuilder()
		.maximumSize(capacity)
		.build(
			new CacheLoader[String, Option[Long]]() {
				def load(value: String) = {
					metricsDao.getKeyByValue(value)
				}
			})

	override def getValueByKey(key: Long)(implicit session: DBSession): Option[String] = {
		keyToValueCache.get(key.toString)
	}

	override def getKeyByValue(value: String)(implicit session: DBSession): Option[Long] = {
		// A None result is cached as well, so without the refresh below the value would keep
		// reading as missing.
		valueToKeyCache.get(value) match {
			case Some(key) => Some(key)
			case None => {
				val key = getOrInsert(value)
				// The refresh reloads the entry from the DAO and replaces the cached None with the
				// new key.
				valueToKeyCache.refresh(value)
				Some(key)
			}
		}
	}

	/**
	 * This call skips both caches.
	 */
	override def getOrInsert(value: String)(implicit session: DBSession): Long = metricsDao.getOrInsert(value)
}
