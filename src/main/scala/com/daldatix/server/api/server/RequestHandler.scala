/*
 * Builds the server's single Akka HTTP route tree: versioned REST APIs under "api", websocket
 * routes, a health check and a metrics endpoint. Alternatives are joined with ~, so each request
 * goes to the first route that accepts it. The whole tree is wrapped in compression, error and
 * rejection handling, and debug logging.
 */
package com.daldatix.server.api.server

import akka.actor.ActorSystem
import akka.event.Logging
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.{ ExceptionHandler, _ }
import akka.stream.ActorMaterializer
import com.codahale.metrics.health.HealthCheckRegistry
import com.daldatix.apidata.json.{HealthCheckJsonProtocol, HttpInstrumentationJsonProtocol}
import com.daldatix.server.api.ws.WebsocketEndpoint
import com.daldatix.utils.common.api.HttpRejectionHandler
import com.daldatix.utils.common.instrument.measures.MetricStatisticsGenerator
import com.daldatix.utils.common.instrument.AkkaHttpInstrumentation
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.rest.{ RestApi, ErrorHandlingMessage }
import com.typesafe.scalalogging.StrictLogging

case class RequestHandler(metricMeasurer: MetricMeasurer, websocketEndpoints: Seq[WebsocketEndpoint], healthCheckRegistry: HealthCheckRegistry,
                          actorSystem: ActorSystem, endpoints: (String, Seq[RestApi])*) extends StrictLogging
  with HttpRejectionHandler with AkkaHttpInstrumentation with HttpInstrumentationJsonProtocol with HealthCheckJsonProtocol {
  implicit val mat: ActorMaterializer = ActorMaterializer()(actorSystem)

  def routes(): Route = {
    val api = pathPrefix("api") {
      val apiRoutes = endpoints.map {
        case (version, restApis) ⇒
          pathPrefix(version) {
            // Each version must list at least one RestApi, because head on an empty Seq throws
            // before any route is built.
            restApis.tail.foldLeft(restApis.head.routes) { case (acc, r) ⇒ acc ~ r.routes }
          }
      }

      apiRoutes.tail.foldLeft(apiRoutes.head) { case (acc, r) ⇒ acc ~ r }
    }

    // Needs at least one websocket endpoint, for the same head-on-empty reason.
    val websockets = websocketEndpoints.tail.foldLeft(websocketEndpoints.head.routes) { case (acc, r) ⇒ acc ~ r.routes }

    val healthcheck = path("healthcheck") {
      complete(healthCheckRegistry)
    }

    val instrumentation = path("instrument") {
      get {
        // Statistics are computed from the registry on each GET, not cached.
        complete(MetricStatisticsGenerator.generateRegistryStatistics(metricMeasurer.registry))
      }
    }

    // Fixed paths are tried before the API and websocket routes.
    val finalRoutes = healthcheck ~ instrumentation ~ api ~ websockets

    val gzippedRoutes = encodeResponse {
      decodeRequest(finalRoutes)
    }

    // Exceptions thrown anywhere inside, including during rejection handling, become responses
    // through ErrorHandlingMessage.
    val routeWithErrorAndRejections = handleExceptions(ExceptionHandler(ErrorHandlingMessage.handleException())) {
      handleRejections(rejectionHandler) {
        gzippedRoutes
      }
    }

    // Each request and its result are logged at debug level, tagged "API Log".
    logRequestResult(("API Log", Logging.DebugLevel))(routeWithErrorAndRejections)
  }
}
