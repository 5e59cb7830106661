/*
 * Defines spray-json formats for trend points, trend records and trend queries, and an
 * asynchronous trait that fetches the trend records matching a query with those formats in scope.
 */
package com.daldatix.utils.common.api.cloud.gateway

import com.daldatix.apidata.ApiJsonProtocols
import com.daldatix.apidata.json.InvalidJsonException
import com.daldatix.apidata.trends.{Point, TrendDTO}
import spray.json.{JsArray, JsNumber, JsObject, JsValue, RootJsonFormat}

import scala.concurrent.Future

trait TrendsJsonProtocol extends ApiJsonProtocols {
	implicit val pointDTOFormat = new RootJsonFormat[Point] {
		override def write(obj: Point): JsValue = JsObject(
			"timestamp" -> JsNumber(obj.timestamp),
			"value" -> JsNumber(obj.value)
		)

		// Points are written as objects but read from [timestamp, value] arrays
		override def read(json: JsValue): Point = {
			json match {
				// For example [10, 2.5] reads as Point(10, 2.5); a shorter array fails on
				// indexing, and any extra elements are ignored.
				case JsArray(elements) => Point(elements(0).convertTo[Long], elements(1).convertTo[Double])
				case _ => throw new InvalidJsonException(json)
			}
		}
	}

	implicit val trendsDTOFormat: RootJsonFormat[TrendDTO] = jsonFormat7(TrendDTO)
	/**
	 * Keys in the JSON match the seven constructor parameter names of TrendsQuery.
	 */
	implicit val trendsQueryFormat: RootJsonFormat[TrendsQuery] = jsonFormat7(TrendsQuery)
}

final case class TrendsQuery(customerId: String, deviceId: String, metricName: String, vsName: Option[Long], startTime: Long, endTime: Long, limit: Int)

trait CloudTrendStoreApi extends TrendsJsonProtocol {
	def getTrends(query: TrendsQuery): Future[Seq[TrendDTO]]
}
