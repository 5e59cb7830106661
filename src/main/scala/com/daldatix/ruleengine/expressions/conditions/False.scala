/*
 * Condition whose result is always Some(false), whatever the evaluation time.
 */
package com.daldatix.ruleengine.expressions.conditions

import com.daldatix.ruleengine.expressions.NoArgsExpression

object False extends Condition with NoArgsExpression[Option[Boolean]] {
	override def eval(time: Long): Option[Boolean] = Some(false)
}
