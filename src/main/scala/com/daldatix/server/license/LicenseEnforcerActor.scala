/*
 * Runs the license check on each EnforceLicense message and keeps the last result as actor state
 * for the next check, optionally repeating every minute.
 */
package com.daldatix.server.license

import akka.actor.Props
import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

import scala.concurrent.duration._
import scala.util.Try

class LicenseEnforcerActor(enforcer: LicenseEnforcer, val daldatixServerDeviceID: String, val metricMeasurer: MetricMeasurer) extends DaldatixActor {

  import LicenseEnforcerActor._

  /**
   * No check has run yet, so the first call passes an unknown previous state.
   */
  override def receive: Receive = enforce(None)

  /**
   * If enforce throws, the state becomes None, so the next check sees "unknown" instead of an old
   * result.
   */
  private def enforce(wasLicenceBroken: Option[Boolean]): Receive = {
    case EnforceLicense(reSchedule) =>
      logger.debug(s"Enforcing license. Was it previously broken? ${wasLicenceBroken.getOrElse("unknown")}")

      // call license enforcer and don't allow it to fail
      val isLicenceBroken = Try(enforcer.enforce(System.currentTimeMillis(), daldatixServerDeviceID, wasLicenceBroken)).toOption

      // switch state and schedule next enforcement
      context become enforce(isLicenceBroken)

      // The follow-up also carries true, so one rescheduling message starts an endless one-minute
      // cycle, while false gives a single check.
      if(reSchedule) {
        context.system.scheduler.scheduleOnce(LICENSE_CHECK_INTERVAL, self, EnforceLicense(true))
      }
  }
}

object LicenseEnforcerActor {
  def props(enforcer: LicenseEnforcer, daldatixServerDeviceID: String, metricMeasurer: MetricMeasurer) = Props(new LicenseEnforcerActor(enforcer, daldatixServerDeviceID, metricMeasurer))

  private val LICENSE_CHECK_INTERVAL = 1 minute

  case class EnforceLicense(reSchedule: Boolean)
}
