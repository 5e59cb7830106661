package com.daldatix.utils.common.insight

import java.util.concurrent.ConcurrentLinkedQueue

import akka.actor.ActorSystem
import akka.http.scaladsl.model.HttpResponse
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.typesafe.scalalogging.StrictLogging

import scala.collection.concurrent.TrieMap
import scala.concurrent.duration.FiniteDuration
import scala.collection.JavaConverters._

/**
  * Logger class for Daldatix Server Insights.
  *
  * The logger receives events and distribute them to the registered subscribers.
  *
  * @param connectivityService Service responsible for signaling if the user is in offline mode or not
  * @param reportWhenOffline If set to true events will be always appended no matter the offline status.
  */
class InsightsLogger(connectivityService: ConnectivityService,
                     var enabled: Boolean,
                     reportWhenOffline: Boolean) extends StrictLogging {

  /**
   * Starts true so the first dropped append in offline mode logs once; any delivered append sets
   * it back so the next offline stretch logs again.
   */
  private var lastReportingStatus = true //set the status to true to print offline message once

  private var customerId: Option[String] = None
  /**
   * Event builders that need the customer id, kept until updateCustomerId supplies one.
   */
  private val pendingEvents: ConcurrentLinkedQueue[(String) => Seq[InsightEvent]] =
    new ConcurrentLinkedQueue[(String) => Seq[InsightEvent]]()

  private val subscribers = TrieMap.empty[String, InsightLogSubscriber]
  /**
   * Keyed by identifier, which defaults to the class name, so a later subscriber of the same class
   * replaces the earlier one.
   */
  def subscribe(subscriber: => InsightLogSubscriber): Unit = {
    subscribers put(subscriber.identifier, subscriber)
  }

  def append(events: InsightEvent*): Unit = {
    if (enabled) {
      // When set, events reach subscribers without asking the connectivity service.
      if (reportWhenOffline) {
        subscribers.values.foreach(_.append(events))
        lastReportingStatus = true
      } else if (!connectivityService.isOffline) {
        subscribers.values.foreach(_.append(events))
        lastReportingStatus = true
      } else {
        // check if last log was report enabled for this log level,
        // if so - print offline message, otherwise no need to continue reporting the message
        if (lastReportingStatus){
          logger.debug("not appending events due to offline mode")
          lastReportingStatus = false
        }
      }
    }
  }

  def appendWithCustomerInfo(partialEvents: (String) => Seq[InsightEvent]) = {
    if (enabled) {
      customerId match {
        case Some(id) => {
          val events = partialEvents.apply(id)
          subscribers.values.foreach(_.append(events))
        }
        // Before a customer id is known, events are queued rather than dropped, but only while
        // logging is enabled.
        case None => pendingEvents.add(partialEvents)
      }
    }
  }

  def updateCustomerId(id: String) = {
    logger.info(s"Updating insight logger customer id to: $id")
    customerId = Some(id)
    // Replays through appendWithCustomerInfo, so queued builders are dropped if logging was
    // disabled in the meantime.
    var partialEvents = pendingEvents.poll()
    while (partialEvents != null) {
      appendWithCustomerInfo(partialEvents)
      partialEvents = pendingEvents.poll()
    }
  }

  def setEnabled(isEnabled: Boolean): Unit = {
    logger.info(s"Set Insight logger enabled status to: $isEnabled")
    enabled = isEnabled
  }
}

/**
  * Represents a single subscriber to the Insights logging mechanism.
  * Usually the subscriber will put the messages in some sort of queue to be processed later.
  */
trait InsightLogSubscriber {
  def identifier: String = getClass.getName
  def append(events: Seq[InsightEvent]): Unit
}

/**
  * This subscriber sends the messages to the server in given intervals.
  */
class TimedInsightLogSubscriber(system: ActorSystem,
                                insightServer: InsightServerApi[HttpResponse],
                                sendWaitInterval: FiniteDuration,
                                sendWaitMessages: Int)(implicit metricMeasurer: MetricMeasurer) extends InsightLogSubscriber {

  /**
   * Lazy, so the actor is created on the first append; the fixed name allows one such actor per
   * actor system.
   */
  lazy val subscriber = system.actorOf(InsightsReporter.props(insightServer, sendWaitInterval, sendWaitMessages), "timed-insights-reporter")

  override def append(events: Seq[InsightEvent]) = subscriber ! InsightsReporter.InsightEventsMessage(events)
}
