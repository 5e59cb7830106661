package com.daldatix.ruleengine.expressions.utility

import com.daldatix.ruleengine.expressions.Expression

/**
  * An expression that calculates the time series value that starts at the beginning of this expression's time frame.
  * If no such value is found, evaluates with None.
  *
  * Please note, because of padding, if a value is found - it is guarantied to be valid. Therefore, no option[option[A]] is return.
  *
  * @param expr the expression on time series
  * @tparam A the type of time series to process
  */
case class HeadExpression[A](expr: Expression[Iterable[Option[A]]]) extends Expression[Option[A]] {

  /**
   * flatten makes an empty series and an empty first item both evaluate to None.
   */
  override def eval(time: Long): Option[A] = expr.eval(time).headOption.flatten

  override def args: Set[Expression[_]] = Set(expr)
}
