package com.daldatix.utils.common.math

/**
  * Provides utilities that implement mathematical operations
  */
object MathExtensions {

  /**
    * Implements a flooring operation, but to an arbitrary division operation (and not just whole numbers).
    * @param whole The number to perform the flooring on.
    * @param fraction A fraction operation to use as the base for the flooring.
    * @return A rounded down number to the closes fraction.
    *
    * Examples:
    *         floorToFraction(36, 5) returns 35
    *         floorToFraction(123, 10) returns 120
    *         floorToFraction(11, 3) returns 9
    */
  def floorToFraction(whole: Long, fraction: Long): Long = whole - whole % fraction
}
