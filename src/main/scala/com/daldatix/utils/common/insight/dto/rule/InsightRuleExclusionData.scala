/*
 * Builds insight events that record changes to rule exclusions, each giving a table key and a flat
 * JSON row. All five classes take the instance identifier as an implicit second parameter list, so
 * one must be in scope wherever they are built; it is written out as Instance_UID.
 */
package com.daldatix.utils.common.insight.dto.rule

import com.daldatix.utils.common.insight.InsightEvent
import spray.json._

/**
 * Because instanceId sits in the second parameter list, case-class equals, hashCode and pattern
 * matching ignore it. Two events that differ only in instance compare equal.
 */
case class InsightRuleExclusionData(ruleName: String, exclusionId: Long, timestamp: Long)(implicit instanceId: String) extends InsightEvent {

	override def tableKey: String = "issue_item_exclusion"

	/**
	 * The timestamp is written under Create_DateTime as the raw Long, with no unit conversion.
	 */
	override def toJsonObject(): JsObject = {
		JsObject(
			"Rule_Name" -> JsString(ruleName),
			"Exclusion_ID" -> JsNumber(exclusionId),
			"Create_DateTime" -> JsNumber(timestamp),
			"Instance_UID" -> JsString(instanceId))
	}
}

/**
 * Gives the same JSON shape as InsightRuleExclusionData, so only tableKey tells a deletion row
 * from a creation row.
 */
case class InsightRuleExclusionDeletedData(ruleName: String, exclusionId: Long, timestamp: Long)(implicit instanceId: String) extends InsightEvent {

	override def tableKey: String = "issue_item_exclusion_deleted"

	override def toJsonObject(): JsObject = {
		JsObject(
			"Rule_Name" -> JsString(ruleName),
			"Exclusion_ID" -> JsNumber(exclusionId),
			"Create_DateTime" -> JsNumber(timestamp),
			"Instance_UID" -> JsString(instanceId))
	}
}

case class InsightRuleExclusionDeletedLabelData(ruleName: String, exclusionId: Long, label: Long, timestamp: Long)(implicit instanceId: String) extends InsightEvent {

	override def tableKey: String = "issue_item_exclusion_deleted_label"

	override def toJsonObject(): JsObject = {
		// Label_ID holds one label, so each event records a single label.
		JsObject(
			"Rule_Name" -> JsString(ruleName),
			"Exclusion_ID" -> JsNumber(exclusionId),
			"Label_ID" -> JsNumber(label),
			"Create_DateTime" -> JsNumber(timestamp),
			"Instance_UID" -> JsString(instanceId))
	}
}

/**
 * Each event still carries one label, in the same JSON shape as the deleted-label event.
 */
case class InsightRuleExclusionAddedLabelsData(ruleName: String, exclusionId: Long, label: Long, timestamp: Long)(implicit instanceId: String) extends InsightEvent {

	override def tableKey: String = "issue_item_exclusion_added_label"

	override def toJsonObject(): JsObject = {
		JsObject(
			"Rule_Name" -> JsString(ruleName),
			"Exclusion_ID" -> JsNumber(exclusionId),
			"Label_ID" -> JsNumber(label),
			"Create_DateTime" -> JsNumber(timestamp),
			"Instance_UID" -> JsString(instanceId))
	}
}

case class InsightRuleExclusionChangedPatternData(ruleName: String, exclusionId: Long, timestamp: Long)(implicit instanceId: String) extends InsightEvent {

	/**
	 * No pattern value is written; the row records only which exclusion changed and when.
	 */
	override def tableKey: String = "issue_item_exclusion_changed_pattern"

	override def toJsonObject(): JsObject = {
		JsObject(
			"Rule_Name" -> JsString(ruleName),
			"Exclusion_ID" -> JsNumber(exclusionId),
			"Create_DateTime" -> JsNumber(timestamp),
			"Instance_UID" -> JsString(instanceId))
	}
}
