/*
 * Describes an automation filter by one field, with AlertId the only choice, plus the ids to
 * match.
 */
package com.daldatix.server.automation

import com.daldatix.apidata.InputValidator

object AutomationFilterField extends Enumeration {
	type AutomationFilterField = Value
	val AlertId = Value

	/**
	 * Case-sensitive, unlike the trigger-type lookup.
	 */
	def withNameOpt(s: String): Option[Value] = values.find(_.toString == s)
}

case class AutomationFilterRequest(field: AutomationFilterField.AutomationFilterField, ids: Seq[String]) extends InputValidator
