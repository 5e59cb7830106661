/*
 * Records a device tied to an instance as an insight event with the table key "device", and turns
 * its three fields into a JSON object.
 */
package com.daldatix.utils.common.insight.dto.device

import com.daldatix.utils.common.insight.InsightEvent
import spray.json.{JsNumber, JsObject, JsString}

final case class InsightDeviceData(id: String, instanceId: String, timestamp: Long) extends InsightEvent {
  override def tableKey: String = "device"

  /**
   * The field id goes under Device_UID, the same key that the command step event uses for its
   * deviceId.
   */
  override def toJsonObject(): JsObject = {
    JsObject(
      "Device_UID" -> JsString(id),
      "Instance_UID" -> JsString(instanceId),
      "Create_DateTime" -> JsNumber(timestamp)
    )
  }
}
