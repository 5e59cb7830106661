package com.daldatix.server.rememberall.rrd.entities

/**
  * Presents single TrendData item.
  * @param value numeric value of trend data, None means an unknown value
  * @param time timestamp of the item
  */
case class LongTrendData(value: Option[Long], time: Long, override val isIncremental: Option[Boolean]) extends TrendData[Long] {
  override val defaultTValue: Long = LongTrendData.defaultTValue
  /**
   * True only for a known value below 0; None counts as not negative.
   */
  override val isNegative: Boolean = value.exists(_ < defaultTValue)

  override def calcDelta(oldValue: TrendData[_],
                interval: Long): TrendData[Long] = {

    // If either value is None, the delta is None.
    val output = for {
      vThis <- value
      // This cast is unchecked, so oldValue is assumed to hold Long values.
      vOld <- oldValue.value.asInstanceOf[Option[Long]]
    } yield {
      val nom = vThis - vOld
      // Negative differences are kept whole. Otherwise the rise is averaged per interval: going
      // from 500 to 3500 over 3 intervals gives 1000.
      if (nom < 0) nom else nom / denominator(oldValue, interval)
    }

    copy(value = output)
  }
}

object LongTrendData extends TrendDataProps[Long] {
  override type TREND_DATA = LongTrendData

  override def defaultTValue: Long = 0L
}
