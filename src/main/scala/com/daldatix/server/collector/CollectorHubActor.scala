/*
 * Tracks collector heartbeats and reports each collector's lifecycle to a CollectorManager. Each
 * CollectorInfo message cancels that collector's pending idle timer. It then compares the
 * collector's counter with the one kept here to decide whether the manager must start, refresh or
 * only update the collector, and schedules a new CollectorWentSilent to itself. If no heartbeat
 * arrives before the timeout, that message reports the collector silent.
 */
package com.daldatix.server.collector

import akka.actor.Cancellable
import akka.event.LoggingReceive
import com.daldatix.apidata.collector.CollectorInfo
import com.daldatix.server.collector.CollectorHubActor._
import com.daldatix.server.taskmanager.CollectorManager
import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import akka.actor.Props

import scala.collection.mutable
import scala.concurrent.duration.FiniteDuration

class CollectorHubActor(collectorManager: CollectorManager, collectorIdleTimeout: FiniteDuration,
                        val metricMeasurer: MetricMeasurer) extends DaldatixActor {

  type CollectorId = String
  type DeviceId = String

  /**
   * Holds at most one pending idle timer per collector id; every heartbeat replaces it.
   */
  val collectorsIdleEvents = mutable.Map[String, Cancellable]()
  /**
   * For each collector, one more than the last accepted counter; each heartbeat's counter is
   * judged against this value.
   */
  val heartBeatCounts = mutable.Map[String, Int]()

  override def preRestart(reason: Throwable, message: Option[Any]): Unit = {
    // Cancelling keeps timers scheduled before the restart from reporting collectors silent to the
    // new instance, whose maps start empty.
    collectorsIdleEvents.values.foreach(_.cancel)
    super.preRestart(reason, message)
  }

  override def receive: Receive = {
    LoggingReceive {
      case info@CollectorInfo(id, collectorCounter) =>
        def collectorRecovered(collectorCounter: Int, info: CollectorInfo) = {
          collectorManager.collectorAssociations(info).isEmpty && collectorCounter != 0
        }

        // Cancelling here leaves only the timer scheduled below live for this collector.
        collectorsIdleEvents.remove(id).foreach(_.cancel)
        val serverCounter = heartBeatCounts.getOrElse(id, 0)
        // A counter behind the server's, or a restarted collector that lost its devices, means the collector must be re-registered
        if (collectorCounter < serverCounter || collectorRecovered(collectorCounter, info) && collectorManager.existsMonitoredDevices) {
          logger.warn(s"Collector state is refreshed. collectorCount:${collectorCounter}, serverCounter:${serverCounter}, " +
            s"associated devices: ${collectorManager.collectorAssociations(info).nonEmpty}")
          collectorManager.collectorWentSilent(info)
          heartBeatCounts += id -> (collectorCounter + 1)
          collectorManager.collectorStarted(info)
        } else {
          // Example: with 5 stored, counter 7 stores 8. A first heartbeat with counter 0 against a
          // default of 0 stores 1 and starts the collector.
          if (collectorCounter > serverCounter)
            heartBeatCounts += id -> (collectorCounter + 1)
          else {
            heartBeatCounts += id -> (serverCounter + 1)
            if (collectorCounter == 0) {
              collectorManager.collectorStarted(info)
            }
          }
        }
        collectorsIdleEvents.put(id, context.system.scheduler.scheduleOnce(collectorIdleTimeout, self, CollectorWentSilent(info)))
        // Runs on every heartbeat, after any start or refresh above.
        collectorManager.collectorUpdate(info)
      case CollectorWentSilent(collectorInfo) =>
        logger warn s"Didn't get collector SayHello for more than ${collectorIdleTimeout}, CollectorWentSilent"
        collectorManager.collectorWentSilent(collectorInfo)
      case GetCollectors => sender ! collectorManager.getCollectors()
      // Clears the manager and all local heartbeat state together, so collectors that report again
      // begin from counter 0.
      case ClearCollectors =>
        collectorManager.removeAllCollectors()
        collectorsIdleEvents.values.foreach(_.cancel())
        collectorsIdleEvents.clear()
        heartBeatCounts.clear()
    }
  }

}

object CollectorHubActor {

  case class CollectorWentSilent(collectorInfo: CollectorInfo)

  case object GetCollectors

  case object ClearCollectors

  def props(collectorManager: CollectorManager, collectorIdleTimeout: FiniteDuration, metricMeasurer: MetricMeasurer) =
    Props(new CollectorHubActor(collectorManager, collectorIdleTimeout, metricMeasurer))
}
