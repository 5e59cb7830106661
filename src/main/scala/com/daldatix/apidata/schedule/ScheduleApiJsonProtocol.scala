package com.daldatix.apidata.schedule

import spray.json._

import scala.collection.SortedSet

trait ScheduleApiJsonProtocol extends ScheduleJsonProtocolTemplate {
	override def weekDaysToJson: WeekDaysToJsonConverter = new WeekDaysToJsonConverter {
		override def singleValue(day: WeekDays.Day): JsValue = JsNumber(day.value)

		override def multiValue(days: WeekDays.Day*): JsValue =
			JsArray(days.map(d => JsNumber(d.value)).toVector)
	}

	override def jsonToWeekDays: JsonToWeekDaysConverter = new JsonToWeekDaysConverter {
		// Takes the first of the sorted days decoded from the number; an empty result makes head
		// throw.
		override def singleValue(json: JsValue): WeekDays.Day = WeekDays.fromValues(json.convertTo[Int]).head

		override def multiValue(json: JsValue): SortedSet[WeekDays.Day] = {
			val daysList = json.convertTo[JsArray].elements.map(_.convertTo[Int])

			WeekDays.fromValues(daysList: _*)
		}
	}
}
