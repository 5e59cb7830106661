/*
 * Records a rule's enabled state at a change time as a JSON row for the rule_status table.
 */
package com.daldatix.utils.common.insight.dto.rule

import com.daldatix.utils.common.insight.InsightEvent
import spray.json.{JsNumber, JsObject, JsString}

case class InsightRuleStatusData(instanceId: String, ruleName: String, changeTime: Long, enabled: Boolean) extends InsightEvent {
  override def tableKey: String = "rule_status"

   override def toJsonObject(): JsObject = JsObject(
    "Instance_UID" -> JsString(instanceId),
    "Rule_Name" -> JsString(ruleName),
    "Update_DateTime" -> JsNumber(changeTime),
    "Enabled" -> JsNumber(enabled.compare(false))
  )
}
