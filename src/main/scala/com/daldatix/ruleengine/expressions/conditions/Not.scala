/*
 * Condition that negates another condition's result, evaluated at the same time.
 */
package com.daldatix.ruleengine.expressions.conditions

import com.daldatix.ruleengine.expressions.Expression

case class Not(condition: Expression[Option[Boolean]]) extends Condition {
	override def eval(time: Long): Option[Boolean] = {
		condition.eval(time) match {
			// Not-enough-data stays None instead of being turned into true.
			case None => None
			case Some(b) => Some(!b)
		}
	}
	
	override def args = Set(condition)
}
