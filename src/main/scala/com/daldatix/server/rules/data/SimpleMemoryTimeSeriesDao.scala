package com.daldatix.server.rules.data

import com.daldatix.apidata.metrics.GlobalTags
import com.daldatix.apidata.time.TimeSpan
import com.daldatix.server.common.data.conditions.TagsStoreCondition
import com.daldatix.server.common.data.{TagsStoreFailure, _}
import com.daldatix.server.rules.data.SimpleMemoryTimeSeriesDao.{Capacity, NamedTimeSeries}
import com.daldatix.timeseriesstore.BaseTimeSeriesDao
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.typesafe.config.ConfigFactory

import scala.reflect.runtime.universe._
import scala.util.Try

/**
  * A version of TimeSeriesDao which only stores data in memory.
  */
class SimpleMemoryTimeSeriesDao(config: TypesafeConfiguration, store: SimpleMemoryTagsStore[NamedTimeSeries[_]], tagsDao: SimpleMemoryTagsStoreDao) extends BaseTimeSeriesDao(config) {
  private def this(config: TypesafeConfiguration, store: SimpleMemoryTagsStore[NamedTimeSeries[_]]) {
    this(config, store, new SimpleMemoryTagsStoreDao(store))
  }

  /**
   * The tags DAO reads the same store, so selectTags sees every series passed to add.
   */
  def this(config: TypesafeConfiguration) {
    this(config, new SimpleMemoryTagsStore[NamedTimeSeries[_]]())
  }

  override def historyCapacity = Capacity

  def clear() = store.clear()

  /**
    * Add time-series to the DAO.
    */
  @throws[IllegalArgumentException]
  def add[A : TypeTag](deviceId: String, name: String, tags: Map[String, String], time: Long, data: TimeSeries[A], step: Int = 60 * 1000, shift: Int = 0): Unit = {
    // A non-positive shift that is a multiple of step keeps shifted timestamps on the step grid. A
    // step of 0 makes the modulo throw ArithmeticException.
    if (shift > 0) throw new IllegalArgumentException(s"Shift must be 0 or negative, but was: $shift")
    if (shift % step != 0) throw new IllegalArgumentException(s"Shift ($shift) must be a multiple of the step ($step)")

    // Save the device ID and the metric name as tags
    val fullTags = tags + (GlobalTags.DeviceId -> deviceId) + (GlobalTags.MetricNameTag -> name)

    // Only the full tag set, including device ID and name, counts as a duplicate.
    if (store.contains(fullTags)) {
      throw new IllegalArgumentException(s"Time-series exists already. Device ID: $deviceId, Name: $name, tags: $tags")
    }

    store.put(fullTags, NamedTimeSeries(name, step, time, shift, data))
  }

  override def selectTags(keys: Set[String], condition: TagsStoreCondition, optionalKeys: Set[String]) = {
    tagsDao.selectTags(keys, condition, optionalKeys)
  }

  override protected def getTimeSeriesEntries[A: TypeTag](name: String, condition: TagsStoreCondition, from: Long, to: Long): Either[TagsStoreFailure, Set[TaggedTimeSeries[A]]] = {
    // Keep only entries with a matching name which were measured in the time range
    val entries = store.get(Set.empty, condition) collect {
      // The element type is erased, so a stored series matches whatever A the caller requests.
      case TaggedEntry(entryTags, timeSeries: NamedTimeSeries[A @unchecked]) if timeSeries.name == name && timeSeries.inRange(from, to) =>
        TaggedTimeSeries(timeSeries.align(from, to), entryTags, timeSeries.step)
    }

    Right(entries)
  }
}

object SimpleMemoryTimeSeriesDao {
  private val DefaultDBCapacity = 60L

  /**
   * Capacity in minutes is block-size times num-blocks. Any failure to read either setting falls
   * back to 60 minutes.
   */
  private val Capacity = {
    val minutes = Try {
      val config = ConfigFactory.load()
      val blockSize = config.getLong("daldatix-server.time-series.block-size")
      val numOfBlocks = config.getLong("daldatix-server.time-series.num-blocks")
      blockSize * numOfBlocks
    } getOrElse {
      DefaultDBCapacity
    }

    TimeSpan.fromMinutes(minutes)
  }

  private case class NamedTimeSeries[A](name: String, step: Int, lastPointTime: Long, shift: Int, timeSeries: TimeSeries[A]) {
    /**
      * @return If this time-series was measured in the specified time range
      */
    def inRange(from: Long, to: Long) = {
      lastPointTime >= from && firstPointTime <= to
    }

    def firstPointTime = timestampOfIndex(0)

    /**
      * Align time-series to match the given time range.
      *
      * @return New time-series which matches the given time range.
      *         If the initial time-series ends before the time range, it is right-padded with None points.
      */
    def align(from: Long, to: Long) = {
      def inRangeAt(index: Int) = {
        val timestamp = timestampOfIndex(index)
        timestamp >= from && timestamp <= to
      }

      // Drop points out of range
      val data = timeSeries.zipWithIndex collect {
        case (point, index) if inRangeAt(index) => point
      }

      // The last point time we need to align to might be beyond the last point we have
      val actualLastPointTime = lastPointTime + shift

      // Check if we need to right-pad the time-series with None points
      val numOfMissingPoints = (to - actualLastPointTime) / step
      val padding = (1 to numOfMissingPoints.toInt) map { index =>
        None
      }

      data ++ padding
    }

    /**
     * Index size-1 sits at lastPointTime + shift and each earlier index is one step back. With
     * size 3, step 60000, lastPointTime 180000 and shift 0, index 0 falls at 60000.
     */
    private def timestampOfIndex(index: Int) = lastPointTime + shift - step * (timeSeries.size - 1 - index)
  }

}
