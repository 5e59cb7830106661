/*
 * Runs ServerResourceMonitor over and over on a configured interval. preStart sends the first
 * message to the actor itself. Each time that message is handled, the monitor runs and the next
 * message is scheduled one interval later.
 */
package com.daldatix.server.monitor

import akka.actor.Props
import com.daldatix.server.monitor.ServerMonitorActor.{ MONITOR_TIME_INTERVAL_KEY, ResourceMonitorMassage }
import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

/**
 * This actor invoke the server monitor every configured interval.
 */
class ServerMonitorActor(monitor: ServerResourceMonitor,
                         configurationManager: TypesafeConfiguration,
                         override val metricMeasurer: MetricMeasurer) extends DaldatixActor {
  /**
   * The interval is read once, at construction, so a later change to the configuration does not
   * affect a running actor.
   */
  val monitorTimeInterval = configurationManager getDuration MONITOR_TIME_INTERVAL_KEY

  override def receive: Receive = {

    case ResourceMonitorMassage =>
      monitor.execute()
      // Scheduling once after each run, rather than at a fixed rate, means runs never overlap. The
      // gap is counted from the end of each run.
      context.system.scheduler.scheduleOnce(monitorTimeInterval, self, ResourceMonitorMassage)
  }

  override def preStart(): Unit = {

    super.preStart()
    // The first run happens right after start, not after one interval.
    self ! ResourceMonitorMassage
  }
}

object ServerMonitorActor {

  val MONITOR_TIME_INTERVAL_KEY = "resource-monitor-interval"

  case object ResourceMonitorMassage

  /**
   * Creates a Props object for creating this actor with Akka
   */
  def props(monitor: ServerResourceMonitor,
            configurationManager: TypesafeConfiguration, metricMeasurer: MetricMeasurer) =
    Props(new ServerMonitorActor(monitor, configurationManager, metricMeasurer))
}
