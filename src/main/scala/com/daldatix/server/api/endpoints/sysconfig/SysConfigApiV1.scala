/*
 * Serves endpoints under the "system" path prefix for the system configuration, the timezone,
 * server resource metrics and the server's own device record. Each branch matches its path with or
 * without a trailing slash. It then runs its service call inside a Future on the caller's
 * ExecutionContext and completes with the result, marshalled through the mixed-in JSON protocols.
 * Branches are joined with ~, so they are tried in order, and an unmatched path or method falls
 * through to the next branch.
 */
package com.daldatix.server.api.endpoints.sysconfig

import com.daldatix.apidata.device.{DeviceJsonProtocol, SimpleDevice}
import com.daldatix.server.configuration.ConfigurationService
import com.daldatix.server.devices.DeviceService
import com.daldatix.server.monitor.ServerResourceMonitor
import com.daldatix.utils.common.instrument.AkkaHttpInstrumentation
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.rest.RestApi

import scala.concurrent.{ExecutionContext, Future}

/**
 * Implements the version 1 REST API for system configuration end-points
 */
class SysConfigApiV1(configurationService: ConfigurationService,
                     serverResourceMonitor: ServerResourceMonitor,
                     deviceService: DeviceService,
                     override val metricMeasurer: MetricMeasurer) extends RestApi with SysConfigJsonProtocol with DeviceJsonProtocol with AkkaHttpInstrumentation {

  override def routes(implicit ec: ExecutionContext) = {
    pathPrefix("system") {
      pathPrefix("config") {
        pathEndOrSingleSlash {
          get {
            // If this Future fails, onSuccess does not complete the request, and the exception
            // passes to the route's exception handling instead.
            val futureRes = Future {
              configurationService.getSysConfig
            }

            onSuccess(futureRes) { res =>
              complete(res)
            }
          } ~ patch {
            // A body that cannot be unmarshalled into the partial config type rejects the request,
            // so setSysConfig is never called.
            entity(as[ConfigurationService.SysConfigPartialDataType]) { p =>
              val futureRes = Future {
                configurationService.setSysConfig(p)
              }

              onSuccess(futureRes) { res =>
                complete(res)
              }
            }
          }
        }
      } ~ pathPrefix("timezone") {
        pathEndOrSingleSlash {
          get {
            val futureRes = Future {
              configurationService.getTimezone
            }

            onSuccess(futureRes) { res =>
              complete(res)
            }
          }
        }
      } ~ pathPrefix("monitor") {
        pathEndOrSingleSlash {
          get {
            val futureRes = Future {
              serverResourceMonitor.getLatestMetrics()
            }

            onSuccess(futureRes) { res =>
              complete(res)
            }
          }
        }
      } ~ pathPrefix("daldatix-server") {
        pathEndOrSingleSlash {
          get {
            val futureRes = Future {
              deviceService.findDaldatixServerDevice()
            }
            onSuccess(futureRes) { res =>
              // The found device is wrapped in SimpleDevice, so the response uses that type's JSON
              // format.
              complete(SimpleDevice(res))
            }
          }
        }
      }
    }
  }
}

/**
 * Both fields are Option, so a value may carry either field, both or neither.
 */
case class PatchEarlySymptom(enable: Option[Boolean], threshold_minutes: Option[Int])
