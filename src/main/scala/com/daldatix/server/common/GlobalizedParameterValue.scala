/*
 * Tags a ParameterValue with a global/non-global flag, rebuilding the parent from the wrapped
 * value's string form. Equality and hashing combine the parent's comparison with the flag.
 */
package com.daldatix.server.common

import com.google.common.base.Objects

import scala.runtime.ScalaRunTime

case class GlobalizedParameterValue(private val value: ParameterValue, isGlobal: Boolean) extends ParameterValue(value.asString) {
  /**
   * Values equal as ParameterValues but with different isGlobal flags compare unequal, matching
   * the hashCode below.
   */
  final override def equals(other: Any): Boolean = other match {
    case that: GlobalizedParameterValue =>
      (that canEqual this) &&
        (isGlobal == that.isGlobal) &&
        super.equals(that)
    case _ => false
  }

  final override def hashCode(): Int = Objects.hashCode(Int.box(super.hashCode()), Boolean.box(isGlobal))

  override def toString(): String = ScalaRunTime._toString(this)

  override def canEqual(other: Any): Boolean = other.isInstanceOf[GlobalizedParameterValue]
}

object GlobalizedParameterValue {
  implicit class ParameterValueHelper(value: ParameterValue) {
    def toGlobalized(isGlobal: Boolean) = GlobalizedParameterValue(value, isGlobal)
  }
}
