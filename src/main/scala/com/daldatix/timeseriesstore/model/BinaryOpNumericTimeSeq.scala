package com.daldatix.timeseriesstore.model

/**
 * NTS which values are based on the two given time series mapped by the given `op` function.
 *
 * @param ts1 first time series to base this time series on.
 * @param ts2 second time series to base this time series on.
 * @param op combine function for the two given time series.
 */
class BinaryOpNumericTimeSeq(ts1: NumericTimeSeq, ts2: NumericTimeSeq, op: (Double, Double) => Double) extends NumericTimeSeq {
  // Checked at construction, so mismatched steps fail before any value is read.
  require(ts1.step == ts2.step, "time series must have the same step size")

  /**
   * The dsType of ts2 is ignored.
   */
  override def dsType: DsType = ts1.dsType // TODO: does it make sense?

  override def step: Long = ts1.step

  override def apply(timestamp: Long): Double = op(ts1(timestamp), ts2(timestamp))
}
