/*
 * Answers GET requests at liveConfig/<deviceId>, with an optional trailing slash, by generating
 * that device's live configuration and completing the request with it once ready.
 */
package com.daldatix.server.api.endpoints.liveConfig

import akka.http.scaladsl.server.{Directives, Route}
import com.daldatix.server.liveconfiguration.LiveConfigurationGenerator
import com.daldatix.utils.common.instrument.AkkaHttpInstrumentation
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.rest.RestApi
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.{ExecutionContext, Future}

class LiveConfigurationApiV1(liveConfigurationGenerator: LiveConfigurationGenerator, val metricMeasurer: MetricMeasurer)
  extends RestApi
    with Directives
    with LiveConfigurationJsonProtocol
    with StrictLogging
    with AkkaHttpInstrumentation {

  override def routes(implicit ec: ExecutionContext): Route =
    pathPrefix("liveConfig") {
      // Segment matches a single path segment, so a deviceId cannot contain a slash.
      path(Segment) { deviceId =>
        pathEndOrSingleSlash {
          get {
            // Wrapping the call in a Future runs generateNG on the supplied ExecutionContext, and
            // an exception it throws fails the future, which complete turns into an error
            // response.
            val liveConfigFuture = Future(liveConfigurationGenerator.generateNG(deviceId))
            complete(liveConfigFuture)
          }
        }
      }
    }
}
