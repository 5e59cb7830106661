package com.daldatix.ruleengine.expressions.casting

import com.daldatix.ruleengine.expressions.Expression

/**
 * Converts an Expression that evaluates Seq[A] into an Expression that evaluates to Set[A].
 */
case class ToSetExpression[A](exp : Expression[Seq[A]]) extends Expression[Set[A]] {
  /**
   * Duplicates collapse and order is lost, e.g. Seq(1, 1, 2) becomes Set(1, 2).
   */
  override def eval(time: Long): Set[A] = exp.eval(time).toSet

  override def args: Set[Expression[_]] = Set(exp)
}
