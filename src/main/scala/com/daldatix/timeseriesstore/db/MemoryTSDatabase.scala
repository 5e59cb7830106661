/*
 * Keeps an in-memory map from series id to a block store of doubles, plus a tag index whose items
 * point at those stores. Writes get or create the store for a point's id, record the value, then
 * update the index. Queries search the index by tag condition and read each matched store. Outside
 * test mode, a background thread calls rebuild at a configured interval. Each rebuild trims data
 * older than numBlocks times blockSize steps and drops series left empty from both the map and the
 * index.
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
import org.slf4j.LoggerFactory

/**
  * @param config configuration to be used for TS database
  * @param index index implementation to be used for index
  */
class MemoryTSDatabase(config: TypesafeConfiguration, val index: BatchUpdateTagIndex[TSBlockStoreItem], val metricMeasurer: MetricMeasurer) extends Database[Double] with Instrumentation {

  /**
   * Keyed by DataPoint id; update writes to it concurrently and rebuild prunes it.
   */
  private val data = new ConcurrentHashMap[String, TSBlockStore[Double]]()
  val step = config.getLong("time-series.step-size")
  private val blockSize = config.getInt("time-series.block-size")
  private val numBlocks = config.getInt("time-series.num-blocks")
  private val testMode = config.getBoolean("time-series.test-mode")
  private val logger = LoggerFactory.getLogger(this.getClass)
  private val rebuildAge = config.getLong("time-series.rebuild-frequency")
  private val rebuildThread = new Thread(new RebuildTask, "MemoryDatabaseRebuildIndex")
  // The thread is always built but only started outside test mode, where rebuild has to be called
  // directly.
  if (!testMode) rebuildThread.start()
  val capacity = TimeSpan.fromMinutes(numBlocks * blockSize)

  /** rebuild all meta data (indexes) according to existing data.
    * This is a cleanup process, getting rid of all "outdated" data
    */
  def rebuild(time: Long): Unit = {
    logger.debug("rebuilding metadata index")

    // Example: 2 blocks of 60 steps at step 60000 give 7200000, so a rebuild at time 10000000 uses
    // cutoff 2800000.
    val windowSize = (numBlocks * blockSize * step)
    val cutoff =  time - windowSize

    val iter = data.entrySet().iterator()
    while (iter.hasNext) {
      val entry = iter.next()
      entry.getValue.cleanup(cutoff)

      // An emptied store leaves the index and, through the iterator, the map, so a later update
      // for that id creates a fresh store.
      if (!entry.getValue.hasData) {
        index.remove(entry.getKey)
        iter.remove()
      }
    }

    index.flush()

    logger.debug(s"done rebuilding metadata index, ${index.size} metrics")

    TSBlockStoreItem.retain(_ > cutoff)
  }

  private final class RebuildTask extends Runnable {
    override def run(): Unit = {
      // Runs until the thread is interrupted; any other Exception is logged and the loop goes on.
      while (true) {
        try {
          // cleanup structure from the "old" metrics
          val now = System.currentTimeMillis()
          measure("RebuildTask", {
            rebuild(now)
          })
        } catch {
          case _: InterruptedException =>
            return
          case e: Exception =>
            logger.warn("failed to rebuild index", e)
        }

        // An interrupt during the sleep also ends the task.
        try Thread.sleep(rebuildAge) catch {
          case _: InterruptedException => return
        }
      }
    }
  }

  def update(ds: List[DataPoint[Double]]): Unit = ds foreach {
    update
  }
  def update(dp: DataPoint[Double]): Unit = {
    val blkStore = getOrCreateBlockStore(dp)
    blkStore.update(dp.timestamp, dp.value)
    // The value is stored before the index update, so a search that finds the item reaches a store
    // already holding it.
    index.update(TSBlockStoreItem.create(dp.tags, blkStore))
  }

  private def getOrCreateBlockStore(dp: DataPoint[Double]) = {
    var blkStore = data.get(dp.id)
    if (blkStore eq null) {
      blkStore = new MemoryTSBlockStore(step, blockSize, numBlocks)
      // If another thread inserted first, its store wins and this one is dropped, so both writers
      // share one store.
      val existing = data.putIfAbsent(dp.id, blkStore)
      if (existing ne null) blkStore = existing
    }

    blkStore
  }

  override def findLast(condition: TagsStoreCondition): List[DataPoints[Double]] = {
    var dataPoints: List[DataPoints[Double]] = Nil
    index.search(condition).foreach(i => {
      // Prepending gives the reverse of search order, and the last timestamp is unwrapped with
      // get, so each matched store needs one.
      dataPoints = DataPoints(i.tags, i.blocks.fetchLast().toSeq, i.blocks.getLastTimeStamp.get, step) :: dataPoints
    })
    dataPoints
  }

  override def fetchTagsDistinctValues(tagKeys: Set[String], condition: TagsStoreCondition, optionalKeys: Set[String]) = index.searchTags(tagKeys, condition, optionalKeys)

  override def find(context: EvalContext, condition: TagsStoreCondition): Seq[DataPoints[Double]] = {
    val cfStep = context.step
    require(cfStep >= step, "step for query must be >= step for the database")
    require(cfStep % step == 0, "consolidated step must be multiple of db step")

    val start = context.start
    val end = context.end

    // Example: step 60000, query step 300000, start 1000000 and end 2000000 give multiple 5, bs
    // 15, be 30, stepLength 16, cfStepLength 3, bufStart 900000 and bufEnd 1500000.
    val multiple = (cfStep / step).toInt
    val stepsToStart = start / cfStep
    val stepsToEnd = end / cfStep
    val bs = stepsToStart * multiple
    val be = stepsToEnd * multiple
    val stepLength = be - bs + 1
    val cfStepLength = stepLength / multiple
    // bs times step equals start rounded down to a query-step boundary.
    val bufStart = bs * step
    val bufEnd = bufStart + cfStepLength * cfStep - cfStep

    var dataPoints: List[DataPoints[Double]] = Nil
    index.search(condition).foreach(i => {
      // Each result starts at bufStart and carries the database step, not the query step.
      dataPoints = DataPoints(i.tags, i.blocks.fetch(bufStart, bufEnd).toList, bufStart, step) :: dataPoints
    })
    dataPoints
  }

}
