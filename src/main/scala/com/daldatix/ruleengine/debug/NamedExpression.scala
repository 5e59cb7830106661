/*
 * Labels an expression with a name; evaluation delegates unchanged, and DebugDecorator logs under
 * that name.
 */
package com.daldatix.ruleengine.debug

import com.daldatix.ruleengine.expressions.Expression

case class NamedExpression[+A](expr: Expression[A], name: String) extends Expression[A] {
  override def eval(time: Long): A = expr.eval(time)

  override def args: Set[Expression[_]] = Set(expr)
}
