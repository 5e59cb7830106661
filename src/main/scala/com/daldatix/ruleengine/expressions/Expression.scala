/*
 * Base contract for expression trees evaluated at a time, exposing direct child expressions
 * through args.
 */
package com.daldatix.ruleengine.expressions

import com.daldatix.ruleengine.debug.NamedExpression

trait Expression[+A] {
  @throws(classOf[EvaluationException])
  def eval(time: Long): A
  def args: Set[Expression[_]]

  def name(name: String): NamedExpression[A] = {
    NamedExpression(this, name)
  }
}
