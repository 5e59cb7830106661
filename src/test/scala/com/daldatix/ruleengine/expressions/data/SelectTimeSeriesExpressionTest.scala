/*
 * Builds an in-memory time-series store and inserts two points one minute apart for each device.
 * It then evaluates a ForExpression that selects the cpu series and tests whether each series'
 * last value is above 50. The result maps each selected scope to its condition result, so the test
 * reads the device-id tag back out of each scope to key the expected map.
 */
package com.daldatix.ruleengine.expressions.data

import com.daldatix.apidata.metrics.Metric
import com.daldatix.ruleengine.expressions.conditions.GreaterThan
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, ForExpression}
import com.daldatix.server.common.data.TaggedTimeSeries
import com.daldatix.timeseriesstore.db.{MemoryTSDatabase, TSBlockStoreItem}
import com.daldatix.timeseriesstore.index.{BatchUpdateTagIndex, MemoryTagIndex}
import com.daldatix.timeseriesstore.{InMemoryTimeSeriesDao, MemoryTimeSeriesMetricStoreService}
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.instrument.measures.EmptyMeasurer
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

class SelectTimeSeriesExpressionTest {
  private val config = TypesafeConfiguration(ConfigFactory.parseString(
    """time-series { step-size = 60000, block-size = 60, num-blocks = 2, test-mode = true, rebuild-frequency = 60000,
      |  data-fill-ratio = 0.5, normalize-all-time-series-calls = false }""".stripMargin))
  private val db = new MemoryTSDatabase(config, new BatchUpdateTagIndex(new MemoryTagIndex[TSBlockStoreItem](1000)), EmptyMeasurer)
  private val store = new MemoryTimeSeriesMetricStoreService(config, db, EmptyMeasurer)
  /**
   * One hour in milliseconds times 1000, which lies on the 60000 ms step grid; points go at base
   * and base + 60000.
   */
  private val base = 3600000L * 1000

  @Test
  def lastValueAboveThresholdIsFoundPerSelectedSeries(): Unit = {
    // d1 ends at 20 and d2 at 95. d3 is written under memory, so cpu selection skips it even
    // though both its values are above 50.
    for ((device, values) <- Map("d1" -> Seq(60.0, 20.0), "d2" -> Seq(10.0, 95.0), "d3" -> Seq(99.0, 99.0)); (value, i) <- values.zipWithIndex) {
      val name = if (device == "d3") "memory" else "cpu"
      store.insert(Map(Metric.MetricNameTag -> name, "device-id" -> device), base + i * 60000, value)
    }
    // Flushed before the query so that the new series are in the index when selection runs.
    db.index.flush()

    val highCpu = ForExpression(
      SelectTimeSeriesExpression[Double](InMemoryTimeSeriesDao(config, store, EmptyMeasurer), Set("cpu"), denseOnly = false),
      GreaterThan(TimeSeriesExpression[Double]("cpu").last, ConstantExpression(Some(50.0))))

    // Evaluated at base + 3 minutes, after both points.
    val results = highCpu.eval(base + 3 * 60000).map { case (scope, isHigh) =>
      scope.values.collect { case ts: TaggedTimeSeries[_] => ts.tags("device-id") }.head -> isHigh
    }
    // d1's last value of 20 gives Some(false), d2's 95 gives Some(true), and d3 has no entry.
    assertEquals(Map("d1" -> Some(false), "d2" -> Some(true)), results)
  }
}
