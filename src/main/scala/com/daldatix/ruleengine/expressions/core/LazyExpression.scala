/*
 * Caches the wrapped expression's first eval result and returns it for any later time until forget
 * clears it; peek reads the cache without evaluating.
 */
package com.daldatix.ruleengine.expressions.core

import com.daldatix.ruleengine.expressions.Expression

case class LazyExpression[+A](expr: Expression[A]) extends Expression[A] {

  private[this] var result: Option[A] = None
  
  override def eval(time: Long) = {
    if (result.isEmpty) {
      result = Some(expr.eval(time))
    } 

    result.get
  }

  override def args = Set(expr)

  private[core] def forget(): Unit = {
    result = None
  }

  private[core] def peek(): Option[A] = result
}
