package com.daldatix.timeseriesstore.model

/**
 * An infinite time series of a single attribute.
 */
trait NumericTimeSeq {

  /** The type of data-source that generated this time-series. */
  def dsType: DsType

  /** The attribute step size. */
  def step: Long

  /**
   * Gets the value for the attribute at the given point in time.
   *
   * @param timestamp point in time to get the value at.
   * @return the attribute value.
   */
  def apply(timestamp: Long): Double

  /**
   * Generates a new time-series which values are based on this time series value mapped by the given `f` function.
   *
   * @param f function to map the time series values with.
   * @return a new time series which values are based on this time series value mapped by the given `f` function.
   */
  def mapValues(f: Double => Double): NumericTimeSeq = new UnaryOpNumericTimeSeq(this, f)

  /**
   * Executes the given `f` function on the given range, with step size intervals.
   * The range `[start,end)` is right-exclusive.
   *
   * @param start range start timestamp, inclusive
   * @param givenEnd range end timestamp, exclusive
   * @param f function to execute.
   */
  def foreach(start: Long, givenEnd: Long)(f: (Long, Double) => Unit) {
    // A zero step makes the divisions below throw ArithmeticException.
    require(start <= givenEnd, "start must be <= end")

    // Both bounds are floored to step multiples; with step 60, start 130 and end 310, the visited
    // times are 120, 180 and 240.
    val end = (givenEnd / step) * step // to ensure that the end is exclusive

    var time = (start / step) * step
    while (time < end) {
      f(time, apply(time))
      time += step
    }
  }

  /**
   * Materializes the specified time range as a new [[ArrayNumericTimeSeq]] instance.
   *
   * @param s range start timestamp, inclusive.
   * @param e range end timestamp, exclusive.
   * @return a new [[ArrayNumericTimeSeq]] instance containing the series values for the given range.
   */
  def bounded(s: Long, e: Long): ArrayNumericTimeSeq = {
    require(s <= e, "start must be <= end")

    val end = (e / step) * step // to ensure that the end is exclusive
    val start = (s / step) * step

    // Both bounds are already aligned, so foreach visits exactly length points and i never passes
    // the array end.
    val length = ((end - start)/step).toInt
    val data = new Array[Double](length)

    var i: Int = 0

    foreach(start, end) { (t, v) =>
      data(i) = v
      i += 1
    }

    // The result begins at the floored start, which can be earlier than the requested s.
    new ArrayNumericTimeSeq(dsType, start, step, data)
  }
}
