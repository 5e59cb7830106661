package com.daldatix.timeseriesstore

import com.daldatix.apidata.metrics.Metric
import com.daldatix.server.common.data.TaggedTimeSeries
import org.junit.Assert._
import org.junit.Test

class TimeSeriesDataNormalizerTest {
  // points gathered every 5s; the step tag asks for one every 10s
  private def every10s(name: String, points: Option[Double]*) = TaggedTimeSeries(points, Map("name" -> name, Metric.TsStepTag -> "10"), 5000)
  private val untagged = TaggedTimeSeries(Seq(Some(5.0), None, Some(6.0)), Map("name" -> "memory"), 5000)
  private val sparse = every10s("cpu", Some(1.0), None, None, None, Some(2.0), None, None, None, None, None)
  private val full = every10s("disk", Some(1.0), Some(2.0), None, Some(3.0))
  private val empty = every10s("fan", None, None)
  private val all = Set(untagged, sparse, full, empty)

  @Test
  def seriesTaggedWithALongerStepAreResampledAndSparseSetsDropped(): Unit = {
    assertEquals(Set(untagged, empty,
      TaggedTimeSeries(Seq(Some(1.0), None, Some(2.0), None, None), sparse.tags, 10000),
      // 4 slots of 5s make 2 of 10s: the most recent defined points
      TaggedTimeSeries(Seq(Some(2.0), Some(3.0)), full.tags, 10000)),
      new TimeSeriesDataNormalizer(0.4).normalizeDataAccordingToStep(all, checkDensity = true))

    // cpu at 10s has 2 of 5 points set, under a 0.6 fill ratio, so the whole set goes
    assertEquals(Set(), new TimeSeriesDataNormalizer(0.6).normalizeDataAccordingToStep(all, checkDensity = true))
    assertEquals(4, new TimeSeriesDataNormalizer(0.6).normalizeDataAccordingToStep(all, checkDensity = false).size)
  }
}
