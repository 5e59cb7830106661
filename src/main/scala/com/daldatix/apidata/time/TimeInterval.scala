/*
 * Lets generic Numeric code add, subtract, multiply, negate and convert TimeSpans by working on
 * toMilliseconds and rebuilding each result with TimeSpan.fromMilliseconds.
 */
package com.daldatix.apidata.time

/**
 * Arithmetic and ordering of time spans, by their milliseconds.
 */
object TimeInterval extends Numeric[TimeSpan] {
  override def plus(x: TimeSpan, y: TimeSpan): TimeSpan = TimeSpan.fromMilliseconds(x.toMilliseconds + y.toMilliseconds)

  override def minus(x: TimeSpan, y: TimeSpan): TimeSpan = TimeSpan.fromMilliseconds(x.toMilliseconds - y.toMilliseconds)

  /**
   * Multiplies the raw millisecond counts: 2 ms times 3 ms gives 6 ms.
   */
  override def times(x: TimeSpan, y: TimeSpan): TimeSpan = TimeSpan.fromMilliseconds(x.toMilliseconds * y.toMilliseconds)

  override def negate(x: TimeSpan): TimeSpan = TimeSpan.fromMilliseconds(-x.toMilliseconds)

  override def fromInt(x: Int): TimeSpan = TimeSpan.fromMilliseconds(x)

  /**
   * Long.toInt keeps only the low 32 bits, so spans longer than about 24.8 days do not fit.
   */
  override def toInt(x: TimeSpan): Int = x.toMilliseconds.toInt

  override def toLong(x: TimeSpan): Long = x.toMilliseconds

  override def toFloat(x: TimeSpan): Float = x.toMilliseconds.toFloat

  override def toDouble(x: TimeSpan): Double = x.toMilliseconds.toDouble

  override def compare(x: TimeSpan, y: TimeSpan): Int = x.compareTo(y)
}
