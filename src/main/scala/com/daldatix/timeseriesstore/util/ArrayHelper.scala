package com.daldatix.timeseriesstore.util

import scala.reflect.ClassTag

object ArrayHelper {

  /**
   * A new array of the given size with every position set to value.
   */
  def fill[T: ClassTag](size: Int, value: T): Array[T] = Array.fill(size)(value)

  /**
   * A new array of the given size with every position set to None.
   */
  def fill[T](size: Int): Array[Option[T]] = Array.fill[Option[T]](size)(None)
}
