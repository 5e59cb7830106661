/*
 * Describes a label being attached to a device, filed under the "label_device" table key and
 * written out as a flat JSON object.
 */
package com.daldatix.utils.common.insight.dto.label

import com.daldatix.utils.common.insight.InsightEvent
import spray.json.{JsNumber, JsObject, JsString}

final case class InsightLabelAssociationData(id: Long, deviceId: String, timestamp: Long) extends InsightEvent {
  override def tableKey: String = "label_device"

  override def toJsonObject(): JsObject = JsObject(
    "Label_ID" -> JsString(id.toString),
    "Device_UID" -> JsString(deviceId),
    "Create_DateTime" -> JsNumber(timestamp)
  )
}
