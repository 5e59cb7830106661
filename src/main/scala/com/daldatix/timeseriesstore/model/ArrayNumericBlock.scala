package com.daldatix.timeseriesstore.model

import com.daldatix.timeseriesstore.util.ArrayHelper

/**
  * A mutable array implementation of a [[NumericBlock]].
  */
class ArrayNumericBlock(val startTime: Long, val size: Int) extends NumericBlock {

  /**
   * NaN marks a position that has no data point.
   */
  val buffer: Array[Double] = ArrayHelper.fill(size, Double.NaN)

  val byteCount: Int = 2 + sizeOf(buffer)

  override def get(pos: Int): Double = buffer(pos)

  /**
   * Adds the given aggregate of block into this one; NaN counts as no value, so NaN plus NaN
   * stays NaN.
   */
  def add(block: NumericBlock, aggr: Int): Unit = update(block, aggr) { (a, b) => a + b }

  /**
   * Keeps the smaller of this value and the given aggregate of block.
   */
  def min(block: NumericBlock, aggr: Int): Unit = update(block, aggr)(math.min)

  /**
   * Keeps the larger of this value and the given aggregate of block.
   */
  def max(block: NumericBlock, aggr: Int): Unit = update(block, aggr)(math.max)

  private def update(block: NumericBlock, aggr: Int)(f: (Double, Double) => Double): Unit = {
    var i = 0
    while (i < size) {
      val v = block.get(i, aggr)
      if (!v.isNaN) buffer(i) = if (buffer(i).isNaN) v else f(buffer(i), v)
      i += 1
    }
  }
}
