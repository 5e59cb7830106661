package com.daldatix.timeseriesstore.model

/**
  * Represents a block of fixed size of numeric data points; NaN marks a position without data.
  */
trait NumericBlock {

  /**
    * The start time of this block.
    */
  def startTime: Long

  /**
    * The number of points of the block.
    */
  def size: Int

  /**
    * Gets the value of the data point at the given position.
    */
  def get(pos: Int): Double

  /**
    * Gets the value of the data point at the given position for the given aggregate function
    * (0 = sum, 1 = count, 2 = min, 3 = max). A plain block holds single values, so the count of a
    * present value is 1.
    */
  def get(pos: Int, aggr: Int): Double = {
    val v = get(pos)
    aggr match {
      case NumericBlock.Count => if (v.isNaN) Double.NaN else 1.0
      case _ => v
    }
  }

  /**
    * The number of bytes used by the data structures contained in this block.
    */
  def byteCount: Int

  /**
    * The number of bytes used by a value held in a block.
    */
  protected def sizeOf(value: Any): Int = {
    value match {
      case _: Int => 4
      case _: Double => 8
      case x: Array[Float] => 4 + 4 * x.length
      case x: Array[Double] => 4 + 8 * x.length
    }
  }
}

object NumericBlock {
  final val Sum = 0
  final val Count = 1
  final val Min = 2
  final val Max = 3

  /**
    * An array block whose values are all the same becomes a [[ConstantNumericBlock]], and a roll up
    * block compresses its inner blocks. Other blocks are returned as they are.
    */
  def compressIfNeeded(block: NumericBlock): NumericBlock = block match {
    case b: ArrayNumericBlock =>
      val first = b.buffer(0)
      if (b.buffer.forall(v => v == first || (v.isNaN && first.isNaN))) ConstantNumericBlock(b.startTime, b.size, first)
      else b
    case b: RollupNumericBlock => b.compress()
    case b => b
  }
}
