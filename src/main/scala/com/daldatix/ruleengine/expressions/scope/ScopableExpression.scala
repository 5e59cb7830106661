/*
 * Evaluates an expression against a stored scope that can be replaced: eval reads the current
 * scope and passes it to the subclass's evalWithScope.
 */
package com.daldatix.ruleengine.expressions.scope

import com.daldatix.ruleengine.Scope.Scope
import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.ruleengine.Scope

abstract class ScopableExpression[A] extends Expression[A] {
	protected var scope: Scope = Scope()

	override def eval(time: Long): A = evalWithScope(time, scope)

	protected def evalWithScope(time: Long, scope: Scope): A

	/**
	 * The new scope applies only to later eval calls, since each call reads the field at that
	 * moment.
	 */
	def setScope(scope: Scope): Unit = this.scope = scope
}
