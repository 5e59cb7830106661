/*
 * Stores a block's numeric points in a float array whose slots start as NaN, widening them to
 * Double on read. The companion apply copies an ArrayNumericBlock into this form point by point.
 */
package com.daldatix.timeseriesstore.model

import java.util

import com.daldatix.timeseriesstore.util.ArrayHelper

/**
  * An array implementation of a [[NumericBlock]] storing its values as floats.
  */
case class FloatArrayNumericBlock(startTime: Long, size: Int) extends NumericBlock {

  /**
   * Must be initialised before byteCount, which reads it.
   */
  val buffer = ArrayHelper.fill(size, Float.NaN)

  /**
   * Array[Float] costs 4 plus 4 per point, so size 10 gives 2 + 44 = 46.
   */
  val byteCount = 2 + sizeOf(buffer)

  override def get(pos: Int): Double = buffer(pos)

  /**
   * Compares array contents rather than references, consistent with hashCode.
   */
  override def equals(other: Any): Boolean = other match {
    case that: FloatArrayNumericBlock =>
      (that canEqual this) &&
        startTime == that.startTime &&
        util.Arrays.equals(buffer, that.buffer)
    case _ => false
  }

  def canEqual(other: Any): Boolean = other.isInstanceOf[FloatArrayNumericBlock]

  override def hashCode(): Int = {
    val prime = 31
    var result = prime
    result = prime * result + startTime.hashCode()
    result = prime * result + util.Arrays.hashCode(buffer)
    result
  }

  override def toString(): String = {
    s"FloatArrayBlock($startTime,$size,Array(${buffer.mkString(",")}))"
  }
}

object FloatArrayNumericBlock {

  def apply(b : ArrayNumericBlock) : FloatArrayNumericBlock = {
    val fb = new FloatArrayNumericBlock(b.startTime, b.size)
    var i = 0
    while (i < b.size) {
      // toFloat may round values a float cannot hold exactly.
      fb.buffer(i) = b.buffer(i).toFloat
      i += 1
    }
    fb
  }
}
