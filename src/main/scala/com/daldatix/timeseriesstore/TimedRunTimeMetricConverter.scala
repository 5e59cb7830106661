/*
 * Converts a timestamp, a first-seen timestamp and a JSON value to and from one JSON object keyed
 * "ts", "fs-ts" and "jsval"; both directions share these keys, so encoded output decodes back.
 */
package com.daldatix.timeseriesstore

import org.json4s.JsonAST.{JInt, JObject, JValue}

import scala.util.Try

object TimedRunTimeMetricConverter {
  private val TIMESTAMP_FIELD: String = "ts"
  private val FIRST_SEEN_TIMESTAMP_FIELD: String = "fs-ts"
  private val JSVALUE_FILED: String = "jsval"

  final case class ExtendedRunTimeMetric(timestamp: Long, firstSeen: Long, jsValue: JValue)

  def toExtendedRunTimeMetricJsValue(timestamp: Long, firstSeen: Long, jsValue: JValue): JObject = {
    JObject(TIMESTAMP_FIELD -> JInt(timestamp),
            FIRST_SEEN_TIMESTAMP_FIELD -> JInt(firstSeen),
            JSVALUE_FILED -> jsValue)
  }

  def fromExtendedRunTimeMetricJsValue(json: JValue): Try[ExtendedRunTimeMetric] = {
    // A non-object input, a missing key or a non-integer timestamp throws inside Try and comes
    // back as a Failure.
    Try{
      val fields = json.asInstanceOf[JObject].obj.toMap

      ExtendedRunTimeMetric(
        fields(TIMESTAMP_FIELD).asInstanceOf[JInt].num.longValue,
        fields(FIRST_SEEN_TIMESTAMP_FIELD).asInstanceOf[JInt].num.longValue,
        fields(JSVALUE_FILED))
    }
  }
}
