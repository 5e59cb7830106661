/*
 * Wraps a scope-set expression so each evaluation keeps only scopes on devices the DAO reports as
 * monitorable, exposing the wrapped expression as its sole argument.
 */
package com.daldatix.server.rules.config.expressions

import com.daldatix.ruleengine.Scope.Scope
import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.server.common.data.DevicesDao

case class AvailableDevicesFilterExpression(devicesService: DevicesDao, devicesExpression: Expression[Set[Scope]]) extends Expression[Set[Scope]] {
  import com.daldatix.ruleengine.Scope._

  // Keeps only the scopes whose device id is among the monitorable devices
  override def eval(time: Long): Set[Scope] = {
    // Fetched on every eval, so the filter follows current availability.
    val availableDevices = devicesService.getMonitorableDeviceUids
    // Scopes without a device id are dropped, since exists on an empty value is false.
    devicesExpression.eval(time).filter(_.getDeviceId.exists(availableDevices.contains))
  }

  override def args: Set[Expression[_]] = Set(devicesExpression)
}
