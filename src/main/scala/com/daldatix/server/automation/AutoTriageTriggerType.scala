/*
 * Defines the Automated and Manual trigger kinds, written to JSON as their name string.
 */
package com.daldatix.server.automation

import com.daldatix.apidata.json.JsonProtocol
import spray.json._

object AutoTriageTriggerType extends Enumeration {
	type AutoTriageTriggerType = Value

	val Automated, Manual = Value

	/**
	 * Matching ignores case, so "manual" finds Manual, and unknown names give None.
	 */
	def withNameOpt(s: String): Option[Value] = values.find(_.toString.toLowerCase == s.toLowerCase())
}

trait AutoTriageTriggerTypeJsonProtocol extends JsonProtocol {
	implicit object AutoTriageTriggerTypeJsonFormat extends RootJsonFormat[AutoTriageTriggerType.AutoTriageTriggerType] {
		override def write(obj: AutoTriageTriggerType.AutoTriageTriggerType): JsValue = JsString(obj.toString)

		/**
		 * An unknown name makes get throw NoSuchElementException.
		 */
		override def read(json: JsValue): AutoTriageTriggerType.AutoTriageTriggerType = AutoTriageTriggerType.withNameOpt(json.convertTo[String]).get
	}
}
