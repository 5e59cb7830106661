/*
 * Wraps the removal of a label from a device as an InsightEvent with a fixed table key and a flat
 * JSON form.
 */
package com.daldatix.utils.common.insight.dto.label

import com.daldatix.utils.common.insight.InsightEvent
import spray.json.{JsNumber, JsObject, JsString}

final case class InsightLabelDisassociationData(id: Long, deviceId: String, timestamp: Long) extends InsightEvent {
  override def tableKey: String = "label_device_deleted"

  override def toJsonObject() =
    // The id goes out as Label_ID, and the timestamp goes out as a raw JSON number without
    // conversion.
    JsObject("Label_ID" -> JsNumber(id), "Device_UID" -> JsString(deviceId), "Delete_DateTime" -> JsNumber(timestamp))
}
