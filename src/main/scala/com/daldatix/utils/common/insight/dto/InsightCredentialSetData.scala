/*
 * Wraps an instance's credential set count and its timestamp as an insight event that serializes
 * to a flat three-field JSON object.
 */
package com.daldatix.utils.common.insight.dto

import com.daldatix.utils.common.insight.InsightEvent
import spray.json.{JsNumber, JsObject, JsString}

case class InsightCredentialSetData(instanceId: String, credentialSetCount: Int, timestamp: Long) extends InsightEvent {
  override def tableKey: String = "credential_set_count"

  override def toJsonObject(): JsObject = {
    // The timestamp is written as a raw number with no date formatting applied.
    JsObject("Instance_UID" -> JsString(instanceId),
      "Credential_Set_Count" -> JsNumber(credentialSetCount),
      "Create_DateTime" -> JsNumber(timestamp)
    )
  }
}
