package com.daldatix.utils.common.insight.dto

import com.daldatix.utils.common.insight.InsightEvent
import spray.json.{JsBoolean, JsNumber, JsObject, JsString}

case class InsightAlertData(alertId: String, ruleName: String, headline: String, severity: String, deviceId: String,
                            configId: Long, instanceId: String, timestamp: Long) extends InsightEvent {
  /**
   * Each event type returns its own table key, and all the keys shown differ, so no two event
   * kinds share one.
   */
  override def tableKey: String = "alert"
  /**
   * These string keys are the names in the emitted JSON; renaming one changes the output format,
   * not just the code.
   */
  override def toJsonObject(): JsObject = JsObject(
    "Alert_UID" -> JsString(alertId),
    "Rule_Name" -> JsString(ruleName),
    "Headline" -> JsString(headline),
    "Severity" -> JsString(severity),
    "Device_UID" -> JsString(deviceId),
    "Configuration_Set_ID" -> JsNumber(configId),
    "Instance_UID" -> JsString(instanceId),
    "Create_DateTime" -> JsNumber(timestamp)
  )
}

/**
 * A false flag is still emitted as a JsBoolean, never dropped.
 */
case class InsightAlertArchivedData(alertId: String, archived: Boolean, timestamp: Long) extends InsightEvent {
  override def tableKey: String = "alert_archived"
  override def toJsonObject(): JsObject = JsObject(
    "Alert_UID" -> JsString(alertId),
    "Archived" -> JsBoolean(archived),
    "Create_DateTime" -> JsNumber(timestamp)
  )
}

case class InsightAlertDeletedData(alertId: String, timestamp: Long) extends InsightEvent {
  override def tableKey: String = "alert_deleted"
  /**
   * Unlike the other events, this timestamp goes under "Delete_DateTime", not "Create_DateTime",
   * so readers of this table must look for that key.
   */
  override def toJsonObject(): JsObject = JsObject(
    "Alert_UID" -> JsString(alertId),
    "Delete_DateTime" -> JsNumber(timestamp)
  )
}

case class InsightAlertNoteData(alertId: String, itemKey: String, noteCode: String, timestamp: Long) extends InsightEvent {
  override def tableKey: String = "alert_note"

  override def toJsonObject(): JsObject = JsObject(
    "Alert_UID" -> JsString(alertId),
    "Item_Key" -> JsString(itemKey),
    "Note_Code" -> JsString(noteCode),
    "Create_DateTime" -> JsNumber(timestamp)
  )
}

case class InsightAlertResolvedData(alertId: String, resolved: Boolean, timestamp: Long) extends InsightEvent {
  override def tableKey: String = "alert_resolved"
  override def toJsonObject(): JsObject = JsObject(
    "Alert_UID" -> JsString(alertId),
    "Resolved" -> JsBoolean(resolved),
    "Create_DateTime" -> JsNumber(timestamp)
  )
}

/**
 * Only the notes count is sent; the limit itself is not part of the event.
 */
case class InsightAlertExceededNotesLimit(alertId: String, count: Int, timestamp: Long) extends InsightEvent {
  override def tableKey: String = "alert_exceeded_notes_limit"

  override def toJsonObject(): JsObject = JsObject(
    "Alert_UID" -> JsString(alertId),
    "Notes_Count" -> JsNumber(count),
    "Create_DateTime" -> JsNumber(timestamp)
  )
}

/**
 * Early symptom alert.
 *
 * @param alertId The UID of the alert
 * @param ruleName The name of the rule that generated the alert
 * @param headline The headline for the generated alert
 * @param severity The severity of the generated alert
 * @param deviceId The target device ID
 * @param configId The configuration revision
 * @param instanceId The instance of the rule
 * @param timestamp The current timestamp
 */
case class InsightAlertEarlySymptomData(alertId: String, ruleName: String, headline: String, severity: String, deviceId: String,
                            configId: Long, instanceId: String, timestamp: Long) extends InsightEvent {
  override def tableKey: String = "alert_early_symptom"
  /**
   * Keys and layout match InsightAlertData exactly; only tableKey tells the two apart, so keep
   * both in step if fields change.
   */
  override def toJsonObject(): JsObject = JsObject(
    "Alert_UID" -> JsString(alertId),
    "Rule_Name" -> JsString(ruleName),
    "Headline" -> JsString(headline),
    "Severity" -> JsString(severity),
    "Device_UID" -> JsString(deviceId),
    "Configuration_Set_ID" -> JsNumber(configId),
    "Instance_UID" -> JsString(instanceId),
    "Create_DateTime" -> JsNumber(timestamp)
  )
}

/**
 * Resolution of an early symptom alert
 *
 * @param alertId The ID used in the early symptom notification
 * @param timestamp The current timestamp
 */
case class InsightAlertEarlySymptomResolvedData(alertId: String, timestamp: Long) extends InsightEvent {
  /**
   * This event carries no resolved flag, unlike InsightAlertResolvedData: its presence alone marks
   * the resolution.
   */
  override def tableKey: String = "alert_early_symptom_resolved"

  override def toJsonObject(): JsObject = JsObject(
    "Alert_UID" -> JsString(alertId),
    "Create_DateTime" -> JsNumber(timestamp)
  )
}
