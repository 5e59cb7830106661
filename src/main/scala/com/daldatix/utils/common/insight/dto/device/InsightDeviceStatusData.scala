/*
 * Records whether a device is monitored at a timestamp, rendered for the "device_status" table
 * key.
 */
package com.daldatix.utils.common.insight.dto.device

import com.daldatix.utils.common.insight.InsightEvent
import spray.json.{JsBoolean, JsNumber, JsObject, JsString}

final case class InsightDeviceStatusData(id: String, monitored: Boolean, timestamp: Long) extends InsightEvent {
	override def tableKey: String = "device_status"

	override def toJsonObject(): JsObject = {
		// Shares the Device_UID and Create_DateTime keys with the device information record.
		JsObject(
			"Device_UID" -> JsString(this.id),
			"Monitored" -> JsBoolean(this.monitored),
			"Create_DateTime" -> JsNumber(this.timestamp)
		)
	}
}
