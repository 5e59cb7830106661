package com.daldatix.timeseriesstore.model

/**
  * Represents a block of fixed size of data points.
  */
trait Block[T] {

  /**
    * The start time of this block.
    * @return The start time of this block.
    */
  def startTime: Long

  /**
    * The number of points of the block.
    * @return The number of points of the block.
    */
  def size: Int

  /**
    * Gets the value of the data point at the given position.
    * @param pos Position of the point.
    * @tparam T Type of the value.
    * @return Value of the data point at the given position.
    */
  def get[T](pos: Int): Option[T]

  /**
    * The number of bytes used by the data structures contained in this block.
    * @return The number of bytes used by the data structures contained in this block.
    */
  def byteCount: Int

  /**
    * Creates an ArrayBlock clone of this block.
    * @return An ArrayBlock clone of this block.
    */
  def toArrayBlock: ArrayBlock[T] = {
    // The copy has the same start time and size as this block, and every position is copied
    // through get.
    val b = new ArrayBlock[T](startTime, size);
    for (i <- 0 until size) {
      b.buffer(i) = get(i)
    }
    b
  }

  /**
    * Attempts to calculate the number of bytes used by objects of various types. An Option counts as an 8 byte
    * pointer. Values of other types fail with a MatchError.
    * @param value Value to calculate the size of.
    * @return The number of bytes used by the object.
    */
  protected def sizeOf(value: Any): Int = {
    // Boxed primitives match their own case. Arrays count a 4 byte length plus their elements; for
    // example, an Array[Float] of 60 counts 4 + 4 * 60 = 244 bytes.
    value match {
      case x: Boolean =>
        1
      case x: Byte =>
        1
      case x: Short =>
        2
      case x: Int =>
        4
      case x: Long =>
        8
      case x: Float =>
        4
      case x: Double =>
        8
      // An Option counts as one 8 byte pointer, whatever it holds.
      case x: Option[_] =>
        8
      case x: Array[Boolean] =>
        4 + x.length
      case x: Array[Byte] =>
        4 + x.length
      case x: Array[Short] =>
        4 + 2 * x.length
      case x: Array[Int] =>
        4 + 4 * x.length
      case x: Array[Long] =>
        4 + 8 * x.length
      case x: Array[Float] =>
        4 + 4 * x.length
      case x: Array[Double] =>
        4 + 8 * x.length
      case x: Array[Option[_]] =>
        4 + 8 * x.length
    }
  }
}
