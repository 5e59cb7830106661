/*
 * Turns JSON into metric responses, each holding a metric key, its tags and a list of rollup data
 * points, and gives two-way formats for two single-metric shapes. The list reader hands each array
 * element to the response reader, which hands each data point to the point reader.
 */
package com.daldatix.timeseriesstore.services

import spray.json.{DefaultJsonProtocol, JsArray, JsNumber, JsNull, JsString, JsValue, RootJsonFormat, RootJsonReader}

import scala.collection.immutable

object GriffinProtocol extends DefaultJsonProtocol {

  case class SimpleDataPoint(epoc: Long, value: Option[Double], nrOfValues: Int)
  case class GMetric(mkey: Option[String], ts: Long, value: Double, tags: Map[String, String])
  case class JMetric(mkey: Option[String], ts: Long, value: JsValue, tags: Map[String, String])

  case class GriffinResponse(mkey: String, dataPoints: immutable.Seq[SimpleDataPoint], tags: Map[String, String])

  implicit object rollupPointFormat extends RootJsonReader[SimpleDataPoint] {
    override def read(json: JsValue) = {
      // All four fields must be present, since getFields skips missing ones and no case would
      // match. dateTime can hold any value and is ignored.
      json.asJsObject.getFields("epoc", "nrOfValues", "value", "dateTime") match {
        case Seq(JsNumber(epoc), JsNumber(nrOfValues), JsNumber(value), _) => SimpleDataPoint(epoc.toLong, if (value != null) Some(value.toDouble) else None, nrOfValues.toInt)
        // a null value means the rollup had no data
        case Seq(JsNumber(epoc), JsNumber(nrOfValues), JsNull, _) => SimpleDataPoint(epoc.toLong, None, nrOfValues.toInt)
      }
    }
  }

  implicit object griffinResponseReader extends RootJsonReader[GriffinResponse] {
    override def read(json: JsValue) = {
      // Fields come back in the requested order. A missing field causes a MatchError, and source
      // is dropped.
      val Seq(JsString(mkey), JsArray(dp), _, tags) = json.asJsObject.getFields("metric_key", "data_points", "source", "tags")
      val points = dp.map(jsValue => {
        jsValue.convertTo[SimpleDataPoint]
      })

      val gTags = tags.convertTo[Map[String, String]]
      GriffinResponse(mkey, points.toList, gTags)
    }
  }

  implicit object griffinResponseListReader extends RootJsonReader[immutable.Seq[GriffinResponse]] {
    override def read(json: JsValue): immutable.Seq[GriffinResponse] = {
      json match {
        // Any input other than an array causes a MatchError.
        case JsArray(elements) => elements.map(_.convertTo[GriffinResponse])
      }
    }
  }

  /**
   * Maps the four constructor fields to JSON keys of the same names. A None mkey is left out when
   * writing.
   */
  implicit val metricFrmt: RootJsonFormat[GMetric] = jsonFormat4(GMetric)

  implicit val jMetricFrmt: RootJsonFormat[JMetric] = jsonFormat4(JMetric)
}
