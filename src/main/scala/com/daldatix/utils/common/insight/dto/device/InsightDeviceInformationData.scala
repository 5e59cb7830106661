/*
 * Holds one device's descriptive record and renders it as a flat spray-json object, tagged with
 * the table key "device_information" that the InsightEvent contract asks for.
 */
package com.daldatix.utils.common.insight.dto.device

import com.daldatix.utils.common.insight.InsightEvent
import spray.json.{JsBoolean, JsNumber, JsObject, JsString}

final case class InsightDeviceInformationData(
	id: String,
	vendor: String,
	model: String,
	osName: String,
	osVersion: String,
	vsHost: Boolean,
	count: Int,
	chassis: Boolean,
	clusterId: String,
	timestamp: Long,
	instanceId: String,
	hotfix: String) extends InsightEvent {

	override def tableKey: String = "device_information"

	override def toJsonObject(): JsObject = {
		// Keys are renamed rather than copied from field names: id becomes Device_UID, count
		// becomes VS_Count and timestamp becomes Create_DateTime, a JsNumber built from the Long
		// as is.
		JsObject(
			"Device_UID" -> JsString(this.id),
			"Vendor" -> JsString(this.vendor),
			"Model" -> JsString(this.model),
			"OS_Name" -> JsString(this.osName),
			"OS_Version" -> JsString(this.osVersion),
			"VS_Host" -> JsBoolean(this.vsHost),
			"VS_Count" -> JsNumber(this.count),
			"Chassis" -> JsBoolean(this.chassis),
			"Cluster_ID" -> JsString(this.clusterId),
			"Create_DateTime" -> JsNumber(this.timestamp),
			"Instance_UID" -> JsString(this.instanceId),
			"Hotfix_Version" -> JsString(this.hotfix)
		)
	}
}
