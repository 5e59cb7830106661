package com.daldatix.timeseriesstore.model

/**
  * A [[NumericBlock]] where all values are the same number.
  * @param startTime Start time of the block.
  * @param size Number of data points of the block.
  * @param value Value of all the data points.
  */
case class ConstantNumericBlock(startTime: Long, size: Int, value: Double) extends NumericBlock {

  /**
   * Every position returns the same value, and pos is never checked.
   */
  override def get(pos: Int): Double = value

  /**
   * This always comes to 2 + 4 + 8 = 14 bytes, whatever the size.
   */
  def byteCount = 2 + sizeOf(size) + sizeOf(value)
}
