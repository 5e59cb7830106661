/*
 * Exercises the in-memory metric store over a memory database whose tag index batches its updates,
 * with 60 s steps. Each test flushes that index after inserting, before finding series by tags.
 * JUnit builds a new instance for each test, so each test starts from an empty store.
 */
package com.daldatix.timeseriesstore

import com.daldatix.server.common.data.conditions.Equals
import com.daldatix.timeseriesstore.db.{MemoryTSDatabase, TSBlockStoreItem}
import com.daldatix.timeseriesstore.index.{BatchUpdateTagIndex, MemoryTagIndex}
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.instrument.measures.EmptyMeasurer
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

class MemoryTimeSeriesMetricStoreServiceTest {
  private val config = TypesafeConfiguration(ConfigFactory.parseString(
    "time-series { step-size = 60000, block-size = 60, num-blocks = 2, test-mode = true, rebuild-frequency = 60000 }"))
  private val db = new MemoryTSDatabase(config, new BatchUpdateTagIndex(new MemoryTagIndex[TSBlockStoreItem](1000)), EmptyMeasurer)
  private val store = new MemoryTimeSeriesMetricStoreService(config, db, EmptyMeasurer)
  /**
   * base is a multiple of 60 steps of 60000 ms, the length of one block.
   */
  private val base = 3600000L * 1000

  @Test
  def pointsStoredForTaggedItemsAreFoundByTheirTagsOnly(): Unit = {
    store.insert(Map("name" -> "cpu", "device-id" -> "d1"), base, 10.0)
    store.insert(Map("name" -> "cpu", "device-id" -> "d1"), base + 60000, 20.0)
    store.insert(Map("name" -> "cpu", "device-id" -> "d2"), base, 90.0)
    db.index.flush()

    // base to base+120000 spans three 60 s steps. d1 has points in the first two, so the third
    // slot is None. The negated condition leaves d2 out.
    val found = store.find(Equals("name", "cpu") &* !Equals("device-id", "d2"), base, base + 120000)
    assertEquals(Seq(Map("name" -> "cpu", "device-id" -> "d1")), found.map(_.tags))
    assertEquals(Seq(Some(10.0), Some(20.0), None), found.head.points)

    assertTrue(store.find(Equals("name", "memory"), base, base + 120000).isEmpty)
  }

  @Test
  def aPointOlderThanItsBlockIsRefusedAndLeavesTheBlocksFirstValue(): Unit = {
    store.insert(Map("name" -> "cpu", "device-id" -> "d1"), base, 10.0)
    try {
      // This point is 1000 ms before the first point of its series, so the insert must throw.
      store.insert(Map("name" -> "cpu", "device-id" -> "d1"), base - 1000, 99.0)
      fail("a point older than the block was taken")
    } catch {
      case _: IllegalArgumentException =>
    }
    db.index.flush()
    // A range from base to base holds one step, which keeps 10.0 and not 99.0.
    assertEquals(Seq(Some(10.0)), store.find(Equals("name", "cpu"), base, base).head.points)
  }
}
