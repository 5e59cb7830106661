/*
 * Yields the last defined element of a sequence expression's result; an empty or all-None sequence
 * gives None.
 */
package com.daldatix.ruleengine.expressions.utility

import com.daldatix.ruleengine.expressions.Expression

case class LastExpression[A](expr: Expression[Seq[Option[A]]]) extends Expression[Option[A]] {
  override def eval(time: Long): Option[A] = expr.eval(time).reverse.find(_.nonEmpty).flatten

  override def args: Set[Expression[_]] = Set(expr)
}
