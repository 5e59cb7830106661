/*
 * Identifies an alert by device, configuration set and rule, flattened into one string key.
 */
package com.daldatix.server.rules.manager.alerts.entities

case class RuleAlertKey(deviceId: String, configurationSetId: Long, ruleUniqueName:String) {
  /**
   * The length prefix keeps colons inside deviceId unambiguous.
   */
  lazy val key: String = s"${deviceId.length}:$deviceId:$configurationSetId:$ruleUniqueName"
}

object RuleAlertKey {
  def apply(deviceId: String, configurationSetId: Option[Long], ruleUniqueName: String) : RuleAlertKey = {
    new RuleAlertKey(deviceId, configurationSetId.getOrElse(0L), ruleUniqueName)
  }
}
