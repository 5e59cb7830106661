/*
 * Supplies the implicit spray-json formats for single metric data points and their collections,
 * layered on the shared JSON protocol and base data-point formatter.
 */
package com.daldatix.server.api.endpoints.metrics

import com.daldatix.apidata.json.JsonProtocol
import com.daldatix.server.api.jsoncommonformatters.BaseDataPointsFormatter
import com.daldatix.timeseriesstore.db.{MetricDataPoint, MetricDataPoints}
import spray.json._

trait MetricsJsonProtocol extends JsonProtocol with BaseDataPointsFormatter {

  implicit val trendsDataPointFormat = jsonFormat2(MetricDataPoint)
  implicit val trendsDataPointsFormat = jsonFormat9(MetricDataPoints)
}
