/*
 * Reads and writes Schedule values as JSON objects keyed by a "type" name, plus fields for that
 * schedule kind. ScheduleJsonProtocolTemplate holds the shared format and leaves week-day encoding
 * to two abstract converters. SchedulePersistenceJsonProtocol packs day sets into one bitmask of
 * day flags, unlike the API array, so each day layout is read back only by the subtrait that wrote
 * it.
 */
package com.daldatix.apidata.schedule

import com.daldatix.apidata.json.JsonProtocol
import org.joda.time.DateTime
import spray.json._

import scala.collection.SortedSet

trait ScheduleJsonProtocolTemplate extends JsonProtocol {
	implicit object scheduleFormat extends RootJsonFormat[Schedule] {
		override def read(json: JsValue): Schedule = {
			// Binds the returned fields by position; a type that is not a JSON string fails with a
			// MatchError.
			val Seq(JsString(scheduleType)) = json.asJsObject.getFieldsWithValidation("type")

			// There is no default case, so an unrecognised type name throws a MatchError; the two
			// run-on cases read no further fields.
			scheduleType match {
				case s if s == ScheduleType.Once.name =>
					val Seq(JsNumber(date)) = json.asJsObject.getFieldsWithValidation("date")

					// The date is epoch milliseconds, the same number write takes from getMillis.
					Once(new DateTime(date.toLong))
				case s if s == ScheduleType.Daily.name =>
					val Seq(JsNumber(hour), JsNumber(minutes)) = json.asJsObject.getFieldsWithValidation("hour", "minutes")

					Daily(hour.toInt, minutes.toInt)
				case s if s == ScheduleType.Weekly.name =>
					val Seq(days, JsNumber(hour), JsNumber(minutes)) = json.asJsObject.getFieldsWithValidation("days", "hour", "minutes")

					// Days stay raw JSON here because their shape depends on the subtrait's
					// multi-value converter.
					Weekly(hour.toInt, minutes.toInt, jsonToWeekDays.multiValue(days))
				case s if s == ScheduleType.Monthly.name =>
					val Seq(JsNumber(day), JsNumber(hour), JsNumber(minutes)) = json.asJsObject.getFieldsWithValidation("day", "hour", "minutes")

					Monthly(day.toInt, hour.toInt, minutes.toInt)
				case s if s == ScheduleType.MonthlyRelative.name =>
					// The day field goes through the single-value converter, while day_occurrence
					// must be a plain number.
					val Seq(day, JsNumber(occurrence), JsNumber(hour), JsNumber(minutes)) = json.asJsObject.getFieldsWithValidation("day", "day_occurrence", "hour", "minutes")

					MonthlyRelative(jsonToWeekDays.singleValue(day), occurrence.toInt, hour.toInt, minutes.toInt)
				case s if s == ScheduleType.RunOnServiceStartup.name =>
					RunOnServiceStart
				case s if s == ScheduleType.RunOnDeviceIdle.name =>
					RunOnDeviceIdle
			}
		}

		override def write(obj: Schedule): JsValue = obj match {
			case Once(date) => JsObject(
				"type" -> JsString(obj.scheduleType.name),
				"date" -> JsNumber(date.getMillis)
			)
			case Daily(hour, minutes) => JsObject(
				"type" -> JsString(obj.scheduleType.name),
				"hour" -> JsNumber(hour),
				"minutes" -> JsNumber(minutes)
			)
			case Weekly(hour, minutes, days) => JsObject(
				"type" -> JsString(obj.scheduleType.name),
				"days" -> weekDaysToJson.multiValue(days.toSeq: _*),
				"hour" -> JsNumber(hour),
				"minutes" -> JsNumber(minutes)
			)
			case Monthly(day, hour, minutes) => JsObject(
				"type" -> JsString(obj.scheduleType.name),
				"day" -> JsNumber(day),
				"hour" -> JsNumber(hour),
				"minutes" -> JsNumber(minutes)
			)
			case MonthlyRelative(day, occurrence, hour, minutes) => JsObject(
				"type" -> JsString(obj.scheduleType.name),
				"day" -> weekDaysToJson.singleValue(day),
				"day_occurrence" -> JsNumber(occurrence),
				"hour" -> JsNumber(hour),
				"minutes" -> JsNumber(minutes)
			)
			case RunOnServiceStart => JsObject(
				"type" -> JsString(RunOnServiceStart.scheduleType.name)
			)
			case RunOnDeviceIdle => JsObject(
				"type" -> JsString(RunOnDeviceIdle.scheduleType.name)
			)
		}
	}

	/**
	 * Each subtrait overrides these to choose how read and write encode days; the shown overrides
	 * build a new converter on every call.
	 */
	def weekDaysToJson: WeekDaysToJsonConverter
	def jsonToWeekDays: JsonToWeekDaysConverter
}

trait SchedulePersistenceJsonProtocol extends ScheduleJsonProtocolTemplate {
	override def weekDaysToJson: WeekDaysToJsonConverter = new WeekDaysToJsonConverter {
		override def singleValue(day: WeekDays.Day): JsValue = JsNumber(day.flag)

		// ORs each day's flag into a number starting at 0, so no days writes 0 and flags 1 and 4
		// would write 5.
		override def multiValue(days: WeekDays.Day*): JsValue = JsNumber((0 /: days) { (a, d) => a | d.flag })
	}

	override def jsonToWeekDays: JsonToWeekDaysConverter = new JsonToWeekDaysConverter {
		// Decodes the bitmask and keeps the first day of the sorted set; a mask with no days makes
		// head throw.
		override def singleValue(json: JsValue): WeekDays.Day = multiValue(json).head

		// A value that is not a JsNumber throws ClassCastException at the cast.
		override def multiValue(json: JsValue): SortedSet[WeekDays.Day] = WeekDays.fromFlags(json.asInstanceOf[JsNumber].value.toInt)
	}
}

/**
  * Converts week days to their JSON representation.
  */
trait WeekDaysToJsonConverter {
	def singleValue(day: WeekDays.Day): JsValue

	def multiValue(days: WeekDays.Day*): JsValue
}

/**
  * Converts the JSON representation of week days back to week days.
  */
trait JsonToWeekDaysConverter {
	def singleValue(json: JsValue): WeekDays.Day

	def multiValue(json: JsValue): SortedSet[WeekDays.Day]
}
