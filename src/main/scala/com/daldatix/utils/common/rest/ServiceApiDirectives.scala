package com.daldatix.utils.common.rest

import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import com.codahale.metrics.health.HealthCheckRegistry
import com.daldatix.apidata.json.{HealthCheckJsonProtocol, HttpInstrumentationJsonProtocol}
import com.daldatix.utils.common.instrument.measures.{MetricMeasurer, MetricStatisticsGenerator}

/**
  * An ApiDirective providing HealthCheck support for the [[ServiceApi]]
  *
  * @param registry the [[HealthCheckRegistry]] to base the healthcheck api on
  */
case class HealthCheckApi(registry: HealthCheckRegistry) extends ServiceApiRoute with HealthCheckJsonProtocol {
  /**
   * No method directive here, so any HTTP method gets the health report, unlike instrument which
   * is GET only.
   */
  override val route: Route = path("healthcheck") {
    complete(registry)
  }
}

/**
  * An ApiDirective providing Instrumentation support for the [[ServiceApi]]
  *
  * @param metricMeasurer the [[MetricMeasurer]] to base the instrumentation on
  */
case class InstrumentationApi(metricMeasurer: MetricMeasurer) extends ServiceApiRoute with HttpInstrumentationJsonProtocol {
  override val route: Route = path("instrument") {
    get {
      complete(MetricStatisticsGenerator.generateRegistryStatistics(metricMeasurer.registry))
    }
  }
}

/**
  * An ApiDirective providing support of a versioned route for the [[ServiceApi]]
  *
  * @param version The api version the directive supports i.e. v1, v2, v3
  * @param apiRoutes A sequence of [[RestApi]] objects representing the api the directive is to provide
  */
case class VersionedApi(version: String, apiRoutes: Seq[RestApi]) extends ServiceApiRoute {
  override val route: Route =
    pathPrefix(version) {
      // apiRoutes must be non-empty, since head on an empty Seq throws while this strict val is
      // built; earlier routes win when paths overlap.
      apiRoutes.tail.foldLeft(apiRoutes.head.routes)(_ ~ _.routes)
    }
}

/**
  * A service api supporting composable directives blocks provided as [[ServiceApiRoute]] objects.
  *
  * @param healthCheckApi The support HealthCheck api to provide
  * @param instrumentationApi The support Instrumentation api to provide
  * @param versionedApi A sequence of [[VersionedApi]] objects representing the versioned api to provide
  */
case class ServiceApi(healthCheckApi: HealthCheckApi, instrumentationApi: InstrumentationApi, versionedApi: VersionedApi*) extends ServiceApiRoute {

  /**
   * Must stay above route: a strict val declared later would still be null when route is
   * initialised. With version "v1", paths resolve as /api/v1/...
   */
  private val versionedRoutes = pathPrefix("api") {
    coalesce(versionedApi)
  }

  private val supportRoutes = healthCheckApi.route ~ instrumentationApi.route

  private def coalesce(apiDirectives: Seq[ServiceApiRoute]) = {
    // At least one VersionedApi is required, as head throws on an empty varargs list.
    apiDirectives.tail.foldLeft(apiDirectives.head.route)(_ ~ _.route)
  }

  /**
    * The directive based on the api provided to the service
    */
  override val route: Route = {
      // Compression applies to every route, support routes included.
      encodeResponse {
        decodeRequest {
          versionedRoutes ~ supportRoutes
        }
      }
  }
}

/**
  * The base trait to be implemented by all directive blocks to be provided to the overall service api
  */
trait ServiceApiRoute {

  /**
    * The route to be provided to the service api
    *
    * @return the route of this directive block
    */
  def route: Route
}
