package com.daldatix.server.rules.config.expressions

import com.daldatix.ruleengine.Scope.Scope
import com.daldatix.ruleengine.Scope.ScopeValueHelper
import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.server.rules.dao.RulesDisableDao

/**
  * This [[com.daldatix.ruleengine.expressions.Expression]] is able to filter scopes based on the devices they belong to,
  * against rules that are disabled for them using the [[RulesDisableDao]]
  */
final case class RuleSpecificDisabledDevicesExpression(rule: String, rulesDao: RulesDisableDao, devicesExpression: Expression[Set[Scope]]) extends Expression[Set[Scope]] {
  /**
   * Evaluates the underlying devices expression and removes those scopes whose device is disabled for the current rule.
   */
  override def eval(time: Long): Set[Scope] = {
    // The disabled devices are read once per evaluation, so every scope is checked against the
    // same set.
    val ruleDisabledDevices = rulesDao.getDisabledDevices(rule)

    // Scopes without a device id are always kept, because exists on an empty Option is false.
    devicesExpression.eval(time).filterNot(_.getDeviceId.exists(ruleDisabledDevices.contains))
  }

  override def args = Set(devicesExpression)
}
