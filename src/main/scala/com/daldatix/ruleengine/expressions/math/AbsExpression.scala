/*
 * Takes the absolute value of an optional number; None passes through unchanged, so a missing
 * input stays missing.
 */
package com.daldatix.ruleengine.expressions.math

import com.daldatix.ruleengine.expressions.Expression

case class AbsExpression[A: Numeric](value: Expression[Option[A]])(implicit numType: Numeric[A]) extends Expression[Option[A]] {
  override def args: Set[Expression[_]] = Set(value)

  override def eval(time: Long): Option[A] = value.eval(time).map(numType.abs)
}
