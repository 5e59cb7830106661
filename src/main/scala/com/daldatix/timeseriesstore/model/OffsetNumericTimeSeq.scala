package com.daldatix.timeseriesstore.model

/**
 * Time series that her values are based on the values of other given time series but with some timestamp offset.
 *
 * @param seq the other time series to base this time series on.
 * @param offset the offset to subtract from the given timestamp before retrieving the other time series value.
 */
class OffsetNumericTimeSeq(seq: NumericTimeSeq, offset: Long) extends NumericTimeSeq {

  override def dsType: DsType = seq.dsType

  override def step: Long = seq.step

  /**
   * A positive offset shifts the series later: this value at t equals seq's value at t minus
   * offset.
   */
  override def apply(timestamp: Long): Double = seq.apply(timestamp - offset)
}
