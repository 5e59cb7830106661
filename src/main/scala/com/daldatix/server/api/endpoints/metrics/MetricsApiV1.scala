/*
 * Serves read-only GET endpoints under "metrics": a free-text metrics query, key and tag-value
 * suggestions under "metadata", and a drill-down from a device to its domains, then metric names,
 * then trends. Each handler hands its parsed parameters to the shared MetricsService and wraps the
 * result with ok. The query and suggestion handlers read the optional X-Referer header, and
 * shouldRdfs turns it into a flag passed to the service. Omitted start and end times default
 * relative to the current clock.
 */
package com.daldatix.server.api.endpoints.metrics

import akka.http.scaladsl.server.Route
import com.daldatix.server.metrics.MetricsService
import com.daldatix.utils.common.instrument.AkkaHttpInstrumentation
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.rest.RestApi
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.ExecutionContext

/**
 * Routes for the metrics top level API.
 *
 */
class MetricsApiV1(val metricsService: MetricsService, override val metricMeasurer: MetricMeasurer)
  extends RestApi
  with StrictLogging
  with MetricsJsonProtocol
  with AkkaHttpInstrumentation {

  /**
   * Substring looked for in the X-Referer header; when found, the service calls receive true for
   * their flag.
   */
  val RDFS_REF_PATTERN = "/trends/query"

  val METRICS_PREFIX = "metrics"

  /**
   * 60 * 60 * 1000 = 3,600,000 ms; used only as the default start offset for the device trends
   * route.
   */
  val DEFAULT_HISTORY_LENGTH_IN_MS = 60 * 60 * 1000 // 1 hour

  override def routes(implicit ec: ExecutionContext): Route = {
    pathPrefix(METRICS_PREFIX) {
      pathEndOrSingleSlash {
        get {
          optionalHeaderValueByName("X-Referer") { ref =>
            val isRDFS = shouldRdfs(ref)
            // Read once so both defaults share one instant: at now T, start defaults to T -
            // MEM_MAX_HISTORY_LENGTH and end to T.
            val currentTimeMillis = System.currentTimeMillis()
            parameters(
              'query.as[String] ? "",
              'start.as[Long] ? (currentTimeMillis - metricsService.MEM_MAX_HISTORY_LENGTH),
              'end.as[Long] ? currentTimeMillis,
              'limit.as[Int] ? 100) { (query, start, end, limit) =>

              // The string labels this endpoint's measurement; the device routes call ok without
              // one.
              ok(s"${METRICS_PREFIX}.get") {
                metricsService.getMetrics(query, start, end, isRDFS, limit)
              }

            }
          }
        }
      } ~ pathPrefix("metadata") {
        // Key suggestions default to 100 results, while tag-value suggestions below default to 10.
        path("key-suggest") {
          get {
            optionalHeaderValueByName("X-Referer") { ref =>
              parameters(
                'key.as[String] ? "",
                'filter.as[Map[String, String]] ? Map.empty[String, String],
                'limit.as[Int] ? 100) { (key, filter, limit) =>
                ok(s"${METRICS_PREFIX}.metadata.key-suggest.get") {
                  metricsService.getAvailablekeys(key, filter, limit, shouldRdfs(ref))
                }
              }
            }
          }
        } ~ path("tag-value-suggest") {
          get {
            optionalHeaderValueByName("X-Referer") { ref =>
              parameters(
                'key.as[String] ? "",
                'filter.as[Map[String, String]] ? Map.empty[String, String],
                'limit.as[Int] ? 10) { (key, filter, limit) =>

                ok(s"${METRICS_PREFIX}.metadata.tag-value-suggest.get") {
                  metricsService.getKeyValues(key, filter, limit, shouldRdfs(ref))
                }
              }

            }
          }
        }
      } ~ pathPrefix("devices") {
        // Segment matches a single path element, so a device id, domain or metric name cannot
        // contain a slash.
        pathPrefix(Segment) { deviceId =>
          pathPrefix("domains") {
            pathEndOrSingleSlash {
              get {
                ok {
                  metricsService.getDomainsOfDevice(deviceId)
                }
              }
            } ~ pathPrefix(Segment) { domain =>
              pathPrefix("metrics") {
                pathEndOrSingleSlash {
                  get {
                    ok {
                      metricsService.getMetricNamesForDeviceAndDomain(deviceId, domain)
                    }
                  }
                } ~ pathPrefix(Segment) { metricName =>
                  pathEndOrSingleSlash {
                    get {
                      // With no parameters the window is the last hour: at now T, start = T -
                      // 3,600,000 and end = T; each bound can be overridden alone.
                      val currentTimeMillis = System.currentTimeMillis()
                      parameters(
                        'start.as[Long] ? (currentTimeMillis - DEFAULT_HISTORY_LENGTH_IN_MS),
                        'end.as[Long] ? currentTimeMillis) { (start, end) =>
                        ok {
                          metricsService.getTrends(deviceId, domain, metricName, start, end)
                        }
                      }
                    }
                  }
                }
              }
            }
          }

        }
      }
    }
  }

  private def shouldRdfs(refHeaderValue: Option[String]): Boolean = {
    // None gives false, and so does a value lacking the pattern; nonEmpty is checked first so get
    // never runs on None.
    refHeaderValue.nonEmpty && refHeaderValue.get.contains(RDFS_REF_PATTERN)
  }

}
