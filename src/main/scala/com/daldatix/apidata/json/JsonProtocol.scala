package com.daldatix.apidata.json

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import akka.http.scaladsl.unmarshalling.{FromStringUnmarshaller, Unmarshaller}
import org.joda.time.DateTime
import org.joda.time.format.{DateTimeFormatter, ISODateTimeFormat}
import spray.json._

import scala.concurrent.duration._

/**
 * Base of the *JsonProtocol traits: spray's default formats, their akka-http (un)marshallers,
 * getFieldsWithValidation on JsObject, and formats of dates and durations.
 */
trait JsonProtocol extends SprayJsonSupport with DefaultJsonProtocol with JsObjectFieldValidation {

  /**
   * Dates are written as strings in this form.
   */
  val dateTimeFormatter: DateTimeFormatter = ISODateTimeFormat.basicDateTimeNoMillis()

  implicit object DateTimeJsonFormat extends JsonFormat[DateTime] {
    override def write(obj: DateTime): JsValue = JsString(dateTimeFormatter.print(obj))

    override def read(json: JsValue): DateTime = json match {
      case JsString(value) => dateTimeFormatter.parseDateTime(value)
      case x => deserializationError("Expected a date string, but got " + x)
    }
  }

  /**
   * Dates as epoch milliseconds. Not implicit: it is passed where wanted.
   */
  object DateJsonFormat extends JsonFormat[DateTime] {
    override def write(obj: DateTime): JsValue = JsNumber(obj.getMillis)

    override def read(json: JsValue): DateTime = json match {
      case JsNumber(millis) => new DateTime(millis.toLong)
      case x => deserializationError("Expected epoch milliseconds, but got " + x)
    }
  }

  /**
   * Durations as milliseconds.
   */
  implicit object FiniteDurationJsonFormat extends JsonFormat[FiniteDuration] {
    override def write(obj: FiniteDuration): JsValue = JsNumber(obj.toMillis)

    override def read(json: JsValue): FiniteDuration = json match {
      case JsNumber(millis) => millis.toLong.millis
      case x => deserializationError("Expected milliseconds, but got " + x)
    }
  }

  /**
   * A query parameter holding a JSON object of strings, e.g. filter={"vendor":"cisco"}.
   */
  implicit val stringMapFromStringUnmarshaller: FromStringUnmarshaller[Map[String, String]] =
    Unmarshaller.strict(_.parseJson.convertTo[Map[String, String]])

  /**
   * The result of getFields for one date field: a date string gives the date, an absent or null
   * field gives None.
   */
  def convertTimestamp(fields: Seq[JsValue]): Option[DateTime] = fields match {
    case Seq(JsString(value)) => Some(dateTimeFormatter.parseDateTime(value))
    case _ => None
  }
}
