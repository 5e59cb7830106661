/*
 * A condition with no arguments that evaluates to Some(true) regardless of the time passed in.
 */
package com.daldatix.ruleengine.expressions.conditions

import com.daldatix.ruleengine.expressions.NoArgsExpression

object True extends Condition with NoArgsExpression[Option[Boolean]] {
  override def eval(time: Long): Option[Boolean] = Some(true)
}
