/*
 * Formats the first point of a JSON series as text. A single-field object with a "value" key
 * yields just that string. Other objects become key=value pairs, and arrays yield one such line
 * per object element. Anything else gives an empty string.
 */
package com.daldatix.server.liveconfiguration

import com.daldatix.timeseriesstore.db.DataPoints
import org.json4s.JsonAST._

class JValueMetricFormatter extends MetricFormatter[JValue] {
  override def format(points: DataPoints[JValue]): String = {
    points.points.head match {
      case Some(JObject(fields)) => {
        if (fields.length == 1 && fields.exists(_._1 == "value")) {
          fields.find(_._1 == "value").head._2.asInstanceOf[JString].s
        } else {
          format(fields)
        }
      }
      case Some(JArray(items)) => items.collect {
        case JObject(fields) => format(fields)
      }.mkString("\n")
      case _ => ""
    }
  }

  private def format(fields: List[(String, JValue)]): String = {
    // Only string-valued fields are kept, sorted by key: {b:"2", a:"1", n:3} gives a=1, b=2.
    fields.sortBy(_._1).collect {
      case JField(key, JString(value)) => s"$key=$value"
    }.mkString(", ")
  }
}
