package com.daldatix.timeseriesstore.model

/**
 * A simple NTS which values are based on the given time series but can be mapped by the given `f` function.
 *
 * @param ts base time series.
 * @param f function to map this time series value with.
 */
class UnaryOpNumericTimeSeq(ts: NumericTimeSeq, f: Double => Double) extends NumericTimeSeq {

  override def dsType: DsType = ts.dsType

  override def step: Long = ts.step

  /**
   * f runs on every read, and no mapped value is stored.
   */
  override def apply(timestamp: Long): Double = f(ts(timestamp))
}
