/*
 * Base class for system rules: it marks subclasses through isSystemRule and answers expressionTree
 * with null, so each subclass supplies only metadata.
 */
package com.daldatix.server.rules.library.system

import com.daldatix.ruleengine.StatusTree
import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.server.rules.{Rule, RuleContext}

abstract class SystemRule() extends Rule {
	override def expressionTree(context: RuleContext): Expression[StatusTree] = {
		return null
	}

	override def isSystemRule: Boolean = true
}
