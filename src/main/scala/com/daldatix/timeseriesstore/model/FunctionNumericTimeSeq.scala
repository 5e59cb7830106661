package com.daldatix.timeseriesstore.model

/**
 * NTS which values are based on the given `f` function.
 *
 * @param dsType the time series DsType.
 * @param step the time series step.
 * @param f function which calculates the value for the given timestamp.
 */
class FunctionNumericTimeSeq(val dsType: DsType, val step: Long, f: Long => Double) extends NumericTimeSeq {

  /**
   * f only sees step-aligned timestamps, so every time within one step returns the same value.
   */
  override def apply(timestamp: Long): Double = f((timestamp / step) * step)
}
