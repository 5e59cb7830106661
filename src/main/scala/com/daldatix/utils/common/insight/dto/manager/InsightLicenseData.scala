/*
 * Carries one instance's license type, license counts and start and end times as an InsightEvent.
 * It is serialised to a flat JSON object under the table key "license".
 */
package com.daldatix.utils.common.insight.dto.manager

import com.daldatix.utils.common.insight.InsightEvent
import spray.json.{JsNumber, JsObject, JsString}

case class InsightLicenseData(instanceId: String, licenseType: String, totalEnterpriseLicenses: Int,
                              totalSpecialLicenses: Int, createTimestamp: Long, endTimestamp: Long) extends InsightEvent {

  override def tableKey: String = "license"

  override def toJsonObject() = {
    // Both counts become JSON integers and both timestamps pass through as raw numbers. JsObject
    // is map-backed, so each column name appears exactly once.
    JsObject(
      "Instance_UID" -> JsString(instanceId),
      "License_Type" -> JsString(licenseType),
      "Total_Enterprise_Licenses" -> JsNumber(totalEnterpriseLicenses),
      "Total_Special_Licenses" -> JsNumber(totalSpecialLicenses),
      "Create_DateTime" -> JsNumber(createTimestamp),
      "End_DateTime" -> JsNumber(endTimestamp))
  }
}
