package com.daldatix.timeseriesstore.normalization

/**
 * Updates the consolidation function for a fixed step size to compute a rate-per-second
 * with the value for an interval being the average rate over the interval since the last update.
 */
class RateValueFunction(next: ValueFunction) extends ValueFunction {
  private var lastUpdateTime: Long = -1L
  private var lastValue: Double = 0.0

  def apply(timestamp: Long, value: Double): Unit = {
    // The first update is only recorded and emits nothing. A stored timestamp of 0 or less also
    // counts as unset.
    if (lastUpdateTime > 0L) {
      val duration = (timestamp - lastUpdateTime) / 1000.0
      val delta = value - lastValue
      // A drop in value or a non-advancing time gives rate 0. From 1000 to 11000 with 100 to 150,
      // the rate is 50/10 = 5.
      val rate = if (duration <= 0.0 || delta <= 0.0) 0.0 else delta / duration
      next(timestamp, rate)
    }
    lastUpdateTime = timestamp
    lastValue = value
  }
}
