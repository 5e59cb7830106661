/*
 * Tests, at a given time, whether the evaluated collection holds a value equal (==) to the
 * evaluated element.
 */
package com.daldatix.ruleengine.expressions.conditions

import com.daldatix.ruleengine.expressions.Expression

case class Contains[A](collection: Expression[Iterable[A]], element: Expression[A]) extends Condition {
  override def eval(time: Long): Option[Boolean] = {
    val elementEval = element.eval(time)
    // Never None: an empty collection yields Some(false).
    Some(collection.eval(time).exists(_ == elementEval))
  }

  override def args: Set[Expression[_]] = Set(collection, element)
}
