package com.daldatix.ruleengine.expressions.utility

import com.daldatix.ruleengine.expressions.Expression

/**
 * Switch-case style expression that evaluates to a value that is mapped to the value of evaluating another expression.
 * If there is no valid mapping, the default value will be used, if exists.
 *
 * @param switch the expression who's evaluated value should be used as a key into the cases mapping
 * @param cases mapping from potential values of the "switch" expression to concrete values of type B
 * @param defaultValue optional default value of type B that should be used if the evaluation of the "switch" expression
 *                     is not a key in cases
 */
case class SwitchCaseExpression[A, B](switch: Expression[A], cases: Map[A, B], defaultValue: Option[B] = None) extends Expression[Option[B]] {
  /**
   * Looks up the switch result by key equality; None comes back only when the key is absent and no
   * default was given.
   */
  override def eval(time: Long): Option[B] = cases.get(switch.eval(time)).orElse(defaultValue)

  /**
   * Only the switch is listed, because the case values are plain values rather than expressions.
   */
  override def args: Set[Expression[_]] = Set(switch)
}
