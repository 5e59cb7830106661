/*
 * Exposes the backup service's HTTP routes under the backup-service prefix, joined with ~ so a
 * request that misses the hello path is tried against sources. A POST to hello decodes a
 * ServiceInformation body and passes its address, port and heartbeat to the service. A GET on
 * sources returns the device source status for a set of label ids read from the query string.
 */
package com.daldatix.server.api.endpoints.backup

import akka.http.scaladsl.server.Route
import akka.util.Timeout
import com.daldatix.apidata.ApiJsonProtocols._
import com.daldatix.utils.common.instrument.AkkaHttpInstrumentation
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.apidata.service.ServiceInformation
import com.daldatix.utils.common.rest.RestApi
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.duration._
import scala.concurrent.ExecutionContext

/**
 * Serves the backup orchestration service's REST apis.
 */
class BackupOrchestrationApiV1(service: BackupOrchestrationService, val metricMeasurer: MetricMeasurer) extends RestApi with StrictLogging with AkkaHttpInstrumentation {
  implicit val timeout = Timeout(30 seconds)

  /**
    * @inheritdoc
    */
  override def routes(implicit ec: ExecutionContext): Route = {
    pathPrefix("backup-service") {
      path("hello") {
        post {
          entity(as[ServiceInformation]) { serviceInfo =>
            noContent(service.hello(serviceInfo.ipAddress, serviceInfo.port, serviceInfo.heartbeat))
          }
        }
      } ~
        pathPrefix("sources"){
          pathEndOrSingleSlash {
            get {
              // The labels parameter defaults to an empty string, so a request without it reaches
              // the service with an empty id set.
              parameters('labels.as[String] ? "") { rawLabels =>
                // Empty tokens are dropped before parsing, so "3,,7" becomes Set(3, 7) and
                // duplicates collapse; any non-numeric token makes toLong throw.
                val labelsIds = rawLabels.split(",").filter(_.nonEmpty).map(_.toLong).toSet
                val devices = service.getDevicesSourceStatus(labelsIds)
                complete(devices)
              }
            }
          }
        }
    }
  }

}
