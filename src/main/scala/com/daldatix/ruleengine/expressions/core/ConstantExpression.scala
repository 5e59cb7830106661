/*
 * Wraps a fixed value as an argument-free expression that returns it whatever the time;
 * EMPTY_STRING is a singleton instance.
 */
package com.daldatix.ruleengine.expressions.core

import com.daldatix.ruleengine.expressions.{NoArgsExpression, Expression}

case class ConstantExpression[A](val value: A) extends NoArgsExpression[A] {
	override def eval(time: Long): A = value
}

object EMPTY_STRING extends ConstantExpression("")
