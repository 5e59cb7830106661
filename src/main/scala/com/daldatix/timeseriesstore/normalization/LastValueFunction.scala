package com.daldatix.timeseriesstore.normalization

/**
 * Updates the consolidation function for a fixed step size to gauge style behavior
 * such that the value nearest the end of the interval is chosen.
 */
class LastValueFunction(step: Long, next: ValueFunction) extends ValueFunction {
  require(step >= 1L, "step must be >= 1")

  private var lastUpdateTime: Long = -1L

  def apply(timestamp: Long, value: Double): Unit = {
    // Only strictly newer timestamps go through. Duplicate and out-of-order updates are dropped.
    if (timestamp > lastUpdateTime) {
      lastUpdateTime = timestamp
      // Rounds up to the next step boundary. With step 60, timestamp 61 maps to 120, while 120
      // stays at 120.
      val stepBoundary = timestamp / step * step
      if (timestamp == stepBoundary) next(stepBoundary, value)
      else next(stepBoundary + step, value)
    }
  }

  override def toString: String = {
    s"${getClass.getSimpleName}(step=$step, lastUpdateTime=$lastUpdateTime)"
  }
}
