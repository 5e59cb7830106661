package com.daldatix.ruleengine.expressions.casting

import com.daldatix.ruleengine.expressions.Expression

/**
 * Converts an Expression of type A into an Expression that evaluates to a String.
 * It is basically running toString on the result and returning it.
 */
case class ToStringExpression[A](expr: Expression[A]) extends Expression[String] {
  override def eval(time: Long): String = {
    // Options are not unwrapped, so an inner Some(3) yields "Some(3)" and None yields "None".
    expr.eval(time).toString
  }

  override def args: Set[Expression[_]] = Set(expr)
}
