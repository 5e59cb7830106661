package com.daldatix.timeseriesstore.normalization

/**
 * Simple utility that provides a ValueFunction signature supporting updates via a function
 * returning a List[(Long, Double)].
 */
class ListValueFunction extends ValueFunction {
  private var builder = List.newBuilder[(Long, Double)]

  /**
   * By default update returns just its own input point. Point f at a chain ending in this to
   * collect what the chain emits.
   */
  var f: ValueFunction = this

  def update(timestamp: Long, value: Double): List[(Long, Double)] = {
    // A fresh builder per call means the result holds only points from this update.
    builder = List.newBuilder[(Long, Double)]
    f(timestamp, value)
    builder.result()
  }

  def apply(timestamp: Long, value: Double): Unit = {
    builder += (timestamp -> value)
  }
}
