package com.daldatix.timeseriesstore.model

import com.daldatix.timeseriesstore.util.ArrayHelper

/**
  * An array implementation of a [[Block]]
  */
case class ArrayBlock[T](var startTime: Long, size: Int) extends Block[T] {
  /**
   * Every position starts as None, meaning no data point.
   */
  val buffer = ArrayHelper.fill(size, None: Option[Any])

  /**
   * This is computed once, at construction. It stays valid because the buffer is never replaced.
   */
  val byteCount = 2 + sizeOf(buffer)

  override def get[T](pos: Int): Option[T] = {
    buffer(pos) match {
      case Some(x) =>
        Some(x.asInstanceOf[T])
      case _ =>
        None
    }
  }

  /**
    * Sets the start of the block and resets its values to [[None]]
    * @param t Start time of the block.
    */
  def reset(t: Long) = {
    // The same buffer is reused; no new array is allocated.
    startTime = t
    var i = 0
    while (i < size) {
      buffer(i) = None
      i = i + 1
    }
  }

  /**
   * Blocks are equal only when they share the same buffer array. Equal contents are not enough.
   */
  override def equals(other: Any): Boolean = other match {
    case that: ArrayBlock[T] =>
      (that canEqual this) &&
        (buffer eq that.buffer)
    case _ => false
  }

  def canEqual(other: Any): Boolean = other.isInstanceOf[ArrayBlock[T]]

  override def hashCode(): Int = {
    val prime = 31
    var result = prime
    result = prime * result + startTime.hashCode()
    result = prime * result + buffer.hashCode()
    result
  }

  override def toString(): String = {
    s"ArrayBlock($startTime,$size,Array(${buffer.mkString(",")}))"
  }
}
