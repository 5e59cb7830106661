package com.daldatix.server.rules.library

import com.daldatix.ruleengine.expressions.core.StatusTreeExpression
import com.daldatix.server.rules.{Rule, RuleContext}

/**
 * A rule whose tree iterates over devices: the outermost collection selects the devices, and each
 * one gets its own status.
 */
trait PerDeviceRule extends Rule {
  override def expressionTree(context: RuleContext): StatusTreeExpression
}
