/*
 * Describes a newly created label in an instance, filed under the "label" table key and written
 * out as a flat JSON object.
 */
package com.daldatix.utils.common.insight.dto.label

import com.daldatix.utils.common.insight.InsightEvent
import spray.json.{JsNumber, JsObject, JsString}

final case class InsightLabelCreatedData(id: Long, instanceId: String, timestamp: Long) extends InsightEvent {
  override def tableKey: String = "label"

  override def toJsonObject(): JsObject = JsObject(
    "Label ID" -> JsString(id.toString),
    "Instance UID" -> JsString(instanceId),
    "Create_DateTime" -> JsNumber(timestamp)
  )
}
