/*
 * Records a device deletion as an insight event with the table key "device_deleted", carrying only
 * the device id and a timestamp.
 */
package com.daldatix.utils.common.insight.dto.device

import com.daldatix.utils.common.insight.InsightEvent
import spray.json.{JsNumber, JsObject, JsString}

final case class InsightDeviceDeletedData(id: String, timestamp: Long) extends InsightEvent {
  override def tableKey: String = "device_deleted"

  /**
   * Unlike the device creation event, the timestamp is written under Delete_DateTime, not
   * Create_DateTime.
   */
  override def toJsonObject(): JsObject = {
    JsObject(
      "Device_UID" -> JsString(id),
      "Delete_DateTime" -> JsNumber(timestamp)
    )
  }
}
