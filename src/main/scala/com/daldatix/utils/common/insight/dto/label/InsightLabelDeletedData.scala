/*
 * Describes a label removed from an instance, filed under the "label_deleted" table key and
 * written out as a flat JSON object.
 */
package com.daldatix.utils.common.insight.dto.label

import com.daldatix.utils.common.insight.InsightEvent
import spray.json.{JsNumber, JsObject, JsString}

final case class InsightLabelDeletedData(id: Long, instanceId: String, timestamp: Long) extends InsightEvent {
  override def tableKey: String = "label_deleted"

  override def toJsonObject(): JsObject = JsObject(
    "Label_ID" -> JsNumber(id),
    "Instance_UID" -> JsString(instanceId),
    "Delete_DateTime" -> JsNumber(timestamp)
  )
}
