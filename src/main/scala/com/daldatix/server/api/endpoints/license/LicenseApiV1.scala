/*
 * Serves the "license" path: a GET returns the installed license, a challenge code, monitored and
 * special device counts and a device summary as one JSON body, and a POST installs a license file
 * sent as a multipart upload. Each handler takes a named timer from the shared measurer and stops
 * it after building its response.
 */
package com.daldatix.server.api.endpoints.license

import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.server._
import com.daldatix.server.api.endpoints.license.LicenseApiV1._
import com.daldatix.license.License
import com.daldatix.server.license.{DeviceSummery, LicenseService}
import com.daldatix.utils.common.instrument.AkkaHttpInstrumentation
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.rest.RestApi
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.ExecutionContext

object LicenseApiV1 {
  private val PREFIX = "license"

  /**
   * These resolve to "license.get" and "license.post".
   */
  private[license] val TIMER_GET_LICENSE = s"$PREFIX.get"
  private[license] val TIMER_POST_LICENSE = s"$PREFIX.post"
}

class LicenseApiV1(licenseService: LicenseService, val metricMeasurer: MetricMeasurer)
  extends RestApi
    with Directives
    with StrictLogging
    with LicensingJsonProtocol
    with AkkaHttpInstrumentation {
  override def routes(implicit ec: ExecutionContext): Route = {
    pathPrefix(PREFIX) {
      pathEndOrSingleSlash {
        get {
          // Times the building of the route
          val t = metricMeasurer.getTimer(TIMER_GET_LICENSE).time()
          // The LicensingJsonProtocol mix-in turns this into JSON; installedLicense is None when
          // no license is installed.
          val res = complete(LicenseWithChallenge(licenseService.getLicenseInfo, licenseService.generateChallengeCode,
            licenseService.currentMonitoredDevices, licenseService.currentSpecialDevices,
            licenseService.getDevicesSummery))
          t.stop()
          res
        } ~
          post {
            val t = metricMeasurer.getTimer(TIMER_POST_LICENSE).time()
            uploadedFile("license_file") {
              case (_, file) =>
                // Updating first makes the 201 body show the license just uploaded, not the
                // previous one.
                licenseService.updateLicenseData(file)
                val res = complete(StatusCodes.Created -> licenseService.getLicenseInfo)
                t.stop()
                res
            }
          }
      }
    }
  }
}

case class LicenseWithChallenge(
    installedLicense: Option[License],
    challengeCode: String,
    currentMonitoredDevices: Int,
    currentSpecialDevices: Int,
    devicesSummery: Seq[DeviceSummery])
