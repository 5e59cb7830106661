/*
 * Keeps JSON values in memory, one block store per data point id, and indexes each store under its
 * tags. Queries look up matching stores by tag condition and read values from them. update writes
 * the value, then re-registers the tags and store with the index. Unless test mode is set, a
 * background thread started at construction flushes the index at a fixed interval.
 */
package com.daldatix.timeseriesstore.db

import java.util.concurrent.ConcurrentHashMap

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.server.common.data.conditions.TagsStoreCondition
import com.daldatix.timeseriesstore.index.BatchUpdateTagIndex
import com.daldatix.timeseriesstore.model.{DataPoint, EvalContext}
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.instrument.Instrumentation
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.typesafe.scalalogging.StrictLogging
import org.json4s.JsonAST.JValue

class MemoryRunTimeMetricDatabase(config: TypesafeConfiguration,
								  val index: BatchUpdateTagIndex[JsonBlockStoreItem],
	                              val metricMeasurer: MetricMeasurer) extends Database[JValue] with StrictLogging with Instrumentation {

	val capacity: TimeSpan = TimeSpan.INFINITE

	private val data = new ConcurrentHashMap[String, BlockStore[JValue]]()
	/**
	 * Passed straight to Thread.sleep, so it is the pause in milliseconds between index flushes.
	 */
	private val rebuildAge: Long = config.getLong("time-series.rebuild-frequency")
	private val testMode = config.getBoolean("time-series.test-mode")
	/**
	 * The thread is created in every mode but is started only outside test mode.
	 */
	private val rebuildThread = new Thread(new RebuildTask, "MemoryDatabaseRebuildIndex")

	// don't start this thread in test mode
	if (!testMode) rebuildThread.start()

	def update(dp: DataPoint[JValue]): Unit = {
		val blkStore = getOrCreateBlockStore(dp)
		blkStore.update(dp.timestamp, dp.value)
		index.update(JsonBlockStoreItem.create(dp.tags, blkStore))
	}

	/**
	 * The first get avoids allocating a store when one exists. If two first updates for the same
	 * id race, putIfAbsent keeps one store and the losing new store is discarded.
	 */
	private def getOrCreateBlockStore(dp: DataPoint[JValue]): BlockStore[JValue] = {
		var store = data.get(dp.id)
		if (store ne null) return store
		store = new RunTimeMetricStore
		val existing = data.putIfAbsent(dp.id, store)
		if (existing ne null) existing else store
	}

	/**
	 * Builds one DataPoints per matching index item, stamped with that store's last timestamp.
	 * Prepending makes the result the reverse of the index search order.
	 */
	override def findLast(condition: TagsStoreCondition): Seq[DataPoints[JValue]] = {
		var dataPoints: List[DataPoints[JValue]] = Nil
		index.search(condition) foreach { item =>
			val map = item.tags
			val points = item.blocks.fetchLast.toSeq
			val ts = item.blocks.getLastTimeStamp.get
			dataPoints = new DataPoints[JValue](map, points, ts) :: dataPoints
		}
		dataPoints
	}

	override def fetchTagsDistinctValues(tagKeys: Set[String], condition: TagsStoreCondition, optionalKeys:Set[String]): Set[Map[String, String]] = {
		index.searchTags(tagKeys, condition, optionalKeys)
	}

	/**
	 * Fetches each matching store's values between context.start and context.end. The DataPoints
	 * timestamp is context.start, not the time of any point.
	 */
	def find(context: EvalContext, condition: TagsStoreCondition): Seq[DataPoints[JValue]] = {
		var dataPoints: List[DataPoints[JValue]] = Nil
		index.search(condition) foreach { item =>
			val map = item.tags
			val points = item.blocks.fetch(context.start, context.end).toSeq
			val ts = context.start
			dataPoints = new DataPoints[JValue](map, points, ts) :: dataPoints
		}
		dataPoints
	}

	private final class RebuildTask extends Runnable {
		def run(): Unit = {
			// Runs until the thread is interrupted. A failed flush is logged and the loop still
			// waits before retrying.
			while (true) {
				try {
					// Each flush is timed under the measurement name "RebuildTask".
					measure("RebuildTask") {
						logger.debug("rebuilding metadata index")
						index.flush()
					}
				} catch {
					case _: InterruptedException => return
					case x: Exception => logger.warn("failed to rebuild index", x)
				}
				// The sleep follows every attempt, whether it succeeded or failed. An interrupt
				// here ends the thread.
				try Thread.sleep(rebuildAge) catch {
					case _: InterruptedException => return
				}
			}
		}
	}

}
