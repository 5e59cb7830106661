package com.daldatix.timeseriesstore.normalization

/**
 * Function used by normalization operations to update cache and optionally construct new
 * data points.
 */
trait ValueFunction {
  /**
   * Called to update the normalization function and optionally emit a new value.
   *
   * @param timestamp
   *     Timestamp associated with the update. The timestamp will be used to determine which step
   *     interval to use for the next normalized value. It does not need to be aligned with a
   *     step boundary.
   * @param value
   *     Value for this update.
   */
  def apply(timestamp: Long, value: Double): Unit
}
