/*
 * Defines six immutable event records for configuration sets, their labels and their parameters,
 * each created or deleted, all implementing InsightEvent. Each record pairs a fixed tableKey
 * string with toJsonObject, which maps its fields onto fixed capitalised JSON keys. Every record
 * carries Instance_UID and Configuration_Set_ID. Creation records write the timestamp as
 * Create_DateTime and deletion records as Delete_DateTime. The records share no state, so their
 * methods can be called in any order.
 */
package com.daldatix.utils.common.insight.dto

import com.daldatix.utils.common.insight.InsightEvent
import spray.json.JsObject
import spray.json.JsNumber
import spray.json.JsString

/**
 * Configuration set insight info classes.
 */

case class InsightConfigurationSetData(val instanceId: String, val configurationSetId: Long, val ruleName: String, val timestamp: Long) extends InsightEvent {
  override def tableKey: String = "configuration_set"

  /**
   * Builds a new JsObject on each call, with Long fields as JsNumber and strings as JsString; for
   * example ("a", 7, "r", 100) yields Instance_UID "a", Configuration_Set_ID 7, Rule_Name "r",
   * Create_DateTime 100.
   */
  override def toJsonObject(): JsObject = JsObject(
    "Instance_UID" -> JsString(instanceId),
    "Configuration_Set_ID" -> JsNumber(configurationSetId),
    "Rule_Name" -> JsString(ruleName),
    "Create_DateTime" -> JsNumber(timestamp)
  )
}

case class InsightConfigurationSetDeletedData(val instanceId: String, val configurationSetId: Long, val timestamp: Long) extends InsightEvent {
  override def tableKey: String = "configuration_set_deleted"

  /**
   * A deletion is identified only by instance and set id, with no rule name.
   */
  override def toJsonObject(): JsObject = JsObject(
    "Instance_UID" -> JsString(instanceId),
    "Configuration_Set_ID" -> JsNumber(configurationSetId),
    "Delete_DateTime" -> JsNumber(timestamp)
  )
}

case class InsightConfigurationSetLabelData(val instanceId: String, val configurationSetId: Long, val labelId: Long, val timestamp: Long) extends InsightEvent {
  override def tableKey: String = "configuration_set_label"

  override def toJsonObject(): JsObject = JsObject(
    "Instance_UID" -> JsString(instanceId),
    "Configuration_Set_ID" -> JsNumber(configurationSetId),
    "Label_ID" -> JsNumber(labelId),
    "Create_DateTime" -> JsNumber(timestamp)
  )
}

case class InsightConfigurationSetLabelDeletedData(val instanceId: String, val configurationSetId: Long, val labelId: Long, val timestamp: Long) extends InsightEvent {
  /**
   * Keeps the same three JSON keys as the label creation record, but the timestamp goes under
   * Delete_DateTime.
   */
  override def tableKey: String = "configuration_set_label_deleted"

  override def toJsonObject(): JsObject = JsObject(
    "Instance_UID" -> JsString(instanceId),
    "Configuration_Set_ID" -> JsNumber(configurationSetId),
    "Label_ID" -> JsNumber(labelId),
    "Delete_DateTime" -> JsNumber(timestamp)
  )
}

case class InsightConfigurationSetParameterData(val instanceId: String, val configurationSetId: Long, val name: String, val value: String, val timestamp: Long) extends InsightEvent {
  /**
   * Unlike the label keys, this key has no configuration_set prefix.
   */
  override def tableKey: String = "parameter"

  /**
   * The value field is written under New_Value, not under a key named after the field.
   */
  override def toJsonObject(): JsObject = JsObject(
    "Instance_UID" -> JsString(instanceId),
    "Configuration_Set_ID" -> JsNumber(configurationSetId),
    "Name" -> JsString(name),
    "New_Value" -> JsString(value),
    "Create_DateTime" -> JsNumber(timestamp)
  )
}

case class InsightConfigurationSetParameterDeletedData(val instanceId: String, val configurationSetId: Long, val name: String, val timestamp: Long) extends InsightEvent {
  override def tableKey: String = "parameter_deleted"

  /**
   * A parameter deletion carries the name but no value.
   */
  override def toJsonObject(): JsObject = JsObject(
    "Instance_UID" -> JsString(instanceId),
    "Configuration_Set_ID" -> JsNumber(configurationSetId),
    "Name" -> JsString(name),
    "Delete_DateTime" -> JsNumber(timestamp)
  )
}
