/*
 * Converts BaseDataPoints to and from spray-json objects with tags, start, step, metric_type and
 * points fields. When reading, metric_type decides the element type of the points: "double_metric"
 * gives optional doubles, and "complex_metric" gives optional json4s JValues, decoded through the
 * JValue format from JValueFormatter. When writing, the label is chosen from the runtime type tag,
 * and ind_name is added.
 */
package com.daldatix.server.api.jsoncommonformatters

import com.daldatix.apidata.json.JsonProtocol
import org.json4s.JsonAST._
import spray.json.{JsObject, JsString, _}
import com.daldatix.timeseriesstore.db.{BaseDataPoints, DataPoints}

import scala.reflect.runtime.{universe => ru}

trait BaseDataPointsFormatter extends JsonProtocol with JValueFormatter {

  implicit def datapointFormat = new RootJsonFormat[BaseDataPoints] {
    override def read(json: JsValue): BaseDataPoints = json match {
      case JsObject(fields) =>
        val tags = fields("tags").convertTo[Map[String, String]]
        val startTime = fields("start").convertTo[Long]
        val step = fields("step").convertTo[Long]
        // Any other metric_type value fails with a MatchError, and a missing field throws from the
        // fields map lookup.
        val points = fields("metric_type").convertTo[String] match {
          case "double_metric" =>
            val points = fields("points").convertTo[Seq[Option[Double]]]
            DataPoints(tags, points, startTime, step)
          case "complex_metric" =>
            val points = fields("points").convertTo[Seq[Option[JValue]]]
            DataPoints(tags, points, startTime, step)
        }
        points
    }

    // The point type is told apart by the runtime type tag of the data points
    override def write(obj: BaseDataPoints): JsValue = obj match {
      // =:= requires exactly Double, while the next case uses <:< so subtypes such as JObject also
      // match; other tag types raise a MatchError.
      case dp: BaseDataPoints if dp.tag.tpe =:= ru.typeOf[Double] =>
        JsObject(
          "tags" -> obj.tags.toJson(mapFormat[String, String]),
          "points" -> JsArray(obj.points.map { dp =>
            // Missing points become JSON null, so Seq(Some(1.5), None) is written as [1.5, null].
            dp.map(dp => dp.asInstanceOf[Double].toJson).getOrElse(JsNull)
          }.toVector),
          "start" -> JsNumber(obj.startTimestamp),
          "step" -> JsNumber(obj.step),
          "metric_type" -> JsString("double_metric"),
          "ind_name" -> JsString(obj.indName)
        )
      case dp: BaseDataPoints if dp.tag.tpe <:< ru.typeOf[JValue] =>
        JsObject(
          "tags" -> obj.tags.toJson(mapFormat[String, String]),
          "points" -> JsArray(obj.points.map { dp =>
            dp.map(dp => dp.asInstanceOf[JValue].toJson).getOrElse(JsNull)
          }.toVector),
          "start" -> JsNumber(obj.startTimestamp),
          "step" -> JsNumber(obj.step),
          "metric_type" -> JsString("complex_metric"),
          "ind_name" -> JsString(obj.indName))
    }
  }
}
