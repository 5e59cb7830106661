/*
 * Records one device backup job run as an insight event for the "device_backup" table and renders
 * it as one flat JSON object, replacing absent optional values with fixed defaults.
 */
package com.daldatix.utils.common.insight.dto.backup

import com.daldatix.utils.common.insight.InsightEvent
import spray.json.{JsBoolean, JsNull, JsNumber, JsObject, JsString}

final case class InsightBackupData(jobId: String, deviceId: Option[String], scriptName: Option[String],
                                   startDateTime: Long, endDateTime: Long, success: Boolean, size: Option[Long] = None,
                                   failure: Option[String] = None) extends InsightEvent {

  override def tableKey: String = "device_backup"

  override def toJsonObject(): JsObject ={
    // A missing device or script becomes an empty string and a missing size becomes 0, but a
    // missing failure is written as JSON null.
    JsObject(
      "Job_ID" -> JsString(this.jobId),
      "Device_UID" -> JsString(this.deviceId.getOrElse("")),
      "Script_Name" -> JsString(this.scriptName.getOrElse("")),
      "Start_DateTime" -> JsNumber(this.startDateTime),
      "End_DateTime" -> JsNumber(this.endDateTime),
      "Success" -> JsBoolean(this.success),
      "File_Size_Bytes" -> JsNumber(this.size.getOrElse(0L)),
      "Fail_Reason" -> this.failure.map(x => JsString(x)).getOrElse(JsNull))
  }

}
