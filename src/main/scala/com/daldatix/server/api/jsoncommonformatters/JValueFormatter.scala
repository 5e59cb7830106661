/*
 * Converts between json4s JValue and spray-json JsValue in both directions, so json4s values can
 * sit inside spray-json documents; arrays and objects recurse through read and write.
 */
package com.daldatix.server.api.jsoncommonformatters

import com.daldatix.apidata.json.JsonProtocol
import org.json4s.JsonAST._
import spray.json._

trait JValueFormatter extends JsonProtocol {

  implicit val JValueFormat = new RootJsonFormat[JValue] {
    override def read(json: JsValue): JValue = json match {
      case JsString(str) => JString(str)
      case JsNull => JNull
      case JsBoolean(v) => JBool(v)
      case JsNumber(num) =>
        // Whole numbers become JInt, so 3.0 reads as JInt(3) while 2.5 becomes JDecimal.
        if (num.isWhole()) JInt(num.toBigInt())
        else JDecimal(num)
      case JsArray(arr) => JArray(arr.map(read).toList)
      case JsObject(fields) => JObject(fields.map(t => (t._1, read(t._2))).toList)
    }

    override def write(obj: JValue): JsValue = obj match {
      case JString(str) => JsString(str)
      // JNothing has no spray-json counterpart, so it is written as null and reads back as JNull.
      case JNothing => JsNull
      case JNull => JsNull
      case JDecimal(num) => JsNumber(num)
      case JDouble(num) => JsNumber(num)
      case JInt(num) => JsNumber(BigDecimal(num))
      case JBool(v) => JsBoolean(v)
      case JArray(arr) => JsArray(arr.map(write))
      // toMap keeps only the last value for a repeated field name.
      case JObject(fields) => JsObject(fields.map(t => (t._1, write(t._2))).toMap)
    }
  }
}
