package com.daldatix.ruleengine.expressions.utility

import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.ruleengine.expressions.conditions.{Condition, ConditionHelper}

/**
  * An expression that returns true is the container's isEmpty property returns true, else returns false
  *
  * @param container the container
  * @tparam A the type of container to inspect
  */
case class IsEmptyExpression[A <: { def isEmpty: Boolean }](container: Expression[A]) extends Condition {

  /**
   * Always Some, so this condition never evaluates to None; isEmpty is called through the
   * structural type, which Scala does reflectively.
   */
  override def eval(time: Long): Option[Boolean] = Some(container.eval(time).isEmpty)

  override def args: Set[Expression[_]] = Set(container)
}

/**
  * [[IsEmptyExpression]]'s companion object
  */
object IsEmptyExpression {

  /**
   * Works for any type exposing isEmpty, such as Option or a collection, without a common
   * supertype.
   */
  implicit class IsEmptyExpressionHelper[A <: { def isEmpty: Boolean }](container: Expression[A]) {
    /**
      * @return a condition that evaluates to true iff the container is empty (non is considered empty)
      */
    def isEmpty: Condition = IsEmptyExpression(container)

    /**
      * @return a condition that evaluates to true iff the container is not empty (non is considered empty)
      */
    def nonEmpty: Condition = isEmpty.not
  }
}
