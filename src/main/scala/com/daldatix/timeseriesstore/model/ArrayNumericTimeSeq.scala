package com.daldatix.timeseriesstore.model

/**
 * A time series of the values in data, the first at start, one every step. Times outside the
 * data give NaN.
 */
class ArrayNumericTimeSeq(val dsType: DsType, val start: Long, val step: Long, val data: Array[Double]) extends NumericTimeSeq {

  override def apply(timestamp: Long): Double = {
    val end = start + data.length * step
    if (timestamp < start || timestamp >= end) Double.NaN else data(((timestamp - start) / step).toInt)
  }
}
