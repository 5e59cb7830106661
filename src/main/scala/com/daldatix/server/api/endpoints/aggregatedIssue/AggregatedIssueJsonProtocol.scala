/*
 * Converts AggregatedIssue values to and from spray-json objects. Writing renders timestamps with
 * the inherited dateTimeFormatter and emits JsNull for an absent one. Reading first turns the two
 * timestamp fields into values with the inherited convertTimestamp, then pattern-matches the
 * remaining fields by name.
 */
package com.daldatix.server.api.endpoints.aggregatedIssue

import com.daldatix.apidata.issue.AggregatedIssue
import com.daldatix.apidata.json.JsonProtocol
import spray.json._

trait AggregatedIssueJsonProtocol extends JsonProtocol {

  implicit object ApiAggregatedIssueJsonFormat extends RootJsonFormat[AggregatedIssue] {
    override def write(issue: AggregatedIssue): JsValue = {
      // Alerts go out as a flat JSON array of strings, in the collection's own iteration order.
      val issues = issue.alerts.toVector.map(i => JsString(i))
      JsObject(
        "id" -> JsString(issue.id),
        "name" -> JsString(issue.name),
        "attributes" -> JsObject(issue.attributes.map { case (k, v) => (k, JsString(v)) }),
        "resolved" -> JsBoolean(issue.resolved),
        "created_at" -> issue.createdAt.map(dt => JsString(dateTimeFormatter.print(dt))).getOrElse(JsNull),
        "updated_at" -> issue.updatedAt.map(dt => JsString(dateTimeFormatter.print(dt))).getOrElse(JsNull),
        "alerts" -> JsArray(issues)
      )
    }

    override def read(json: JsValue): AggregatedIssue = {
      val jsonObject = json.asJsObject

      val createdAt = convertTimestamp(jsonObject.getFields("created_at"))
      val updatedAt = convertTimestamp(jsonObject.getFields("updated_at"))

      // There is no fallback case: a missing field or one of the wrong JSON type raises a
      // MatchError instead of a DeserializationException.
      jsonObject.getFields("id", "name", "attributes", "resolved", "alerts") match {
        // Alerts are bound as any JsValue here and only checked by convertTo, which fails unless
        // the value is an array of strings.
        case Seq(JsString(id), JsString(name), JsObject(attributes), JsBoolean(resolved), alerts) =>
          AggregatedIssue(
            id,
            name,
            attributes.mapValues(_.convertTo[String]),createdAt,updatedAt,resolved,alerts.convertTo[Seq[String]])
      }
    }

  }

}
