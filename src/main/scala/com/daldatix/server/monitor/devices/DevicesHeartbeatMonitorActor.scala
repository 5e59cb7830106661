package com.daldatix.server.monitor.devices

import akka.actor.Props
import com.daldatix.server.monitor.devices.DevicesHeartbeatMonitorActor.HeartbeatMessage
import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

/**
 * Monitors devices heartbeats
 *
 * @param heartbeatMonitor , the heartbeat specific monitor to run
 * @param configurationManager , The configuration manager for the monitor and its dependencies.
 */
class DevicesHeartbeatMonitorActor(heartbeatMonitor: DevicesHeartbeatMonitor, configurationManager: TypesafeConfiguration,
                                   val metricMeasurer: MetricMeasurer) extends DaldatixActor {

  /**
   * Read once at construction.
   */
  val monitorTimeInterval = configurationManager.getDuration(DevicesHeartbeatMonitorActor.DEVICE_MONITOR_TIME_INTERVAL_KEY)

  override def receive: Receive = {
    case HeartbeatMessage =>
      heartbeatMonitor.runHeartbeatsCheck(System.currentTimeMillis)
      // Rescheduling after the check spaces runs one interval apart from each check's end, so
      // checks never overlap. If runHeartbeatsCheck throws, this line is skipped and no next tick
      // is queued here.
      context.system.scheduler.scheduleOnce(monitorTimeInterval, self, HeartbeatMessage)
  }

  override def preStart(): Unit = {
    super.preStart()
    // Starts the tick chain. The first check runs one interval after start, not immediately.
    context.system.scheduler.scheduleOnce(monitorTimeInterval, self, HeartbeatMessage)
  }
}

object DevicesHeartbeatMonitorActor {

  def props(heartbeatMonitor: DevicesHeartbeatMonitor, configurationManager: TypesafeConfiguration,
            metricMeasurer: MetricMeasurer): Props =
    Props(new DevicesHeartbeatMonitorActor(heartbeatMonitor, configurationManager, metricMeasurer))

  //The configuration key name of the monitoring interval time.
  val DEVICE_MONITOR_TIME_INTERVAL_KEY = "device-monitor-interval"

  /**
   * The message used by the actor as a ticker
   */
  case object HeartbeatMessage
}
