/*
 * Serves GET requests on the collectors path (with or without a trailing slash) by returning the
 * collector manager's collectors with their associations, timing each lookup under the
 * "collectors.get" metric.
 */
package com.daldatix.server.api.endpoints.collector

import akka.http.scaladsl.server.{Directives, Route}
import com.daldatix.apidata.collector.CollectorsJsonProtocol
import com.daldatix.server.taskmanager.CollectorManager
import com.daldatix.utils.common.instrument.AkkaHttpInstrumentation
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

import com.daldatix.utils.common.rest.RestApi
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.ExecutionContext

class CollectorsApiV1(val collectorManager: CollectorManager, val metricMeasurer: MetricMeasurer) extends RestApi
    with Directives with StrictLogging with CollectorsJsonProtocol with AkkaHttpInstrumentation {

  override def routes(implicit ec: ExecutionContext): Route = {
    pathPrefix("collectors") {
      pathEndOrSingleSlash {
        get {
          // Started before the lookup and stopped inside the complete block, so the measured span
          // covers the manager call.
          val t = findTimer("collectors.get").time()

          complete {
            val res = collectorManager.getCollectorsWithAssociations()
            // Stopped before `res` is returned, so rendering the response as JSON is not counted
            // in the timing.
            t.stop()
            res
          }
        }
      }
    }
  }

}
