package com.daldatix.server.rememberall.rrd.entities

/**
  * Generalized TrendData for both the Long and Double types.
  * @tparam T type of data - Long or Double
  */
trait TrendData[T] {
  def value: Option[T]
  def time: Long

  val defaultTValue: T
  val isNegative: Boolean

  val isIncremental: Option[Boolean]

  def calcDelta(oldValue: TrendData[_], interval: Long): TrendData[T]

  protected def denominator(oldValue: TrendData[_], interval: Long)(implicit num: Integral[Long]): Long = {
    // Whole intervals between the two samples, never below 1. Times 1000 and 4000 with interval
    // 1000 give 3. A gap shorter than one interval, or a negative gap, gives 1, so callers never
    // divide by zero.
    math.max(1, num.quot(time - oldValue.time, interval))
  }
}

case object EmptyTrendData extends TrendData[Nothing] {
  override def time: Long = ???
  override def value: Nothing = ???
  override lazy val defaultTValue: Nothing = ???
  override lazy val isIncremental: Option[Boolean] = ???
  override def calcDelta(oldValue: TrendData[_], interval: Long): Nothing = ???
  override lazy val isNegative: Boolean = ???
}

/**
  * Common props for TrendData classes.
  * @tparam T type of data - Long or Double
  */
trait TrendDataProps[T] {

  type TREND_DATA <: TrendData[T]

  val default: Option[T] = None

  def apply(value: Option[T], time: Long, isIncremental: Option[Boolean]): TREND_DATA
  def apply(value: Option[T], time: Long): TREND_DATA = this.apply(value, time, None)

  private def getTime(values: Iterable[TREND_DATA], defaultTime: Long): Long = {
    if (!values.isEmpty) {
      val first = values.head.time
      val last = values.last.time
      val middle = (last - first) / 2
      first + middle
    } else {
      defaultTime
    }
  }

  def defaultTValue: T
}
