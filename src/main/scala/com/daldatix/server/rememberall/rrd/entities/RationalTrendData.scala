/*
 * Wraps an optional Double sample with its time, derives deltas against an earlier sample and
 * flags values below the companion's 0.0 default.
 */
package com.daldatix.server.rememberall.rrd.entities

/**
  * The [[TrendData]] wrapper for real numbers, represented by [[Double]].
  */
case class RationalTrendData(value: Option[Double], time: Long, isIncremental: Option[Boolean]) extends TrendData[Double] {

  override val defaultTValue = RationalTrendData.defaultTValue

  override def calcDelta(oldValue: TrendData[_], interval: Long): TrendData[Double] = {
    // Yields None if either value is None; e.g. 10.0 against 4.0 with denominator 2 gives 3.0.
    val outVal: Option[Double] = value.flatMap(vThis => oldValue.value.map(vOld => (vThis - vOld.asInstanceOf[Double]) / denominator(oldValue, interval)))
    this.copy(value = outVal)
  }

  override val isNegative: Boolean = value.exists(_ < defaultTValue)
}

object RationalTrendData extends TrendDataProps[Double] {
  override type TREND_DATA = RationalTrendData

  override def defaultTValue: Double = 0.0
}
