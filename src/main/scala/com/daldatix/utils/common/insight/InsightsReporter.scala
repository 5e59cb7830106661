/*
 * Batches insight events per table key and sends each batch to the server API. The first event for
 * a table creates a buffer with a one-shot drain timer. The batch is sent when its size reaches
 * sendWaitMessages or when that timer fires, whichever comes first. Sending removes the buffer and
 * cancels its timer, so the next event for that table starts a fresh buffer and timer.
 */
package com.daldatix.utils.common.insight

import akka.actor.{Cancellable, Props, Status}
import akka.pattern.pipe
import akka.http.scaladsl.model.HttpResponse
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.insight.InsightsReporter.{DrainEvents, EventsBuffer, InsightEventsMessage}

import scala.concurrent.duration.FiniteDuration
import com.daldatix.utils.common.akka.DaldatixActor

import scala.collection.mutable

object InsightsReporter {

  def props(serverApi: InsightServerApi[HttpResponse],
            sendWaitInterval: FiniteDuration,
            sendWaitMessages: Int)(implicit metricMeasurer: MetricMeasurer) =
    Props(new InsightsReporter(serverApi, sendWaitInterval, sendWaitMessages))

  final case class InsightEventsMessage(events: Seq[InsightEvent])

  final private case class DrainEvents(id: String)

  private class EventsBuffer(val id: String,
                             val events: mutable.Buffer[InsightEvent],
                             var token: Cancellable) {
    def this(id: String, token: Cancellable) = this(id, mutable.Buffer.empty[InsightEvent], token)

    def reset(): Unit = {
      events.clear()
      token.cancel()
    }
  }

}

class InsightsReporter(serverApi: InsightServerApi[HttpResponse],
                       sendWaitInterval: FiniteDuration,
                       sendWaitMessages: Int)(implicit val metricMeasurer: MetricMeasurer)
    extends DaldatixActor {

  private def reportEvents(id: String): Unit = {
    // An id with no buffer, such as a drain that arrives after a size-triggered send, does
    // nothing.
    for (buffer <- eventsBuffer.remove(id)) {
      logger.debug(s"Reporting ${buffer.events.size} insight events to table ${buffer.id}.")
      // The vector is built before reset clears the buffer, so the sent batch keeps its events.
      serverApi.sendInsightEvents(buffer.id, buffer.events.toVector).pipeTo(self)
      buffer.reset()
    }
  }

  private def scheduleDrain(id: String) =
    context.system.scheduler.scheduleOnce(sendWaitInterval, self, DrainEvents(id))

  // Pending events per table, sent when the size limit is reached or the drain timer fires
  private val eventsBuffer: mutable.Map[String, EventsBuffer] =
    mutable.Map.empty[String, EventsBuffer]

  override def receive: Receive = {
    case InsightEventsMessage(events) =>
      for (event <- events) {
        val buffer =
          eventsBuffer.getOrElseUpdate(event.tableKey,
            new EventsBuffer(event.tableKey, scheduleDrain(event.tableKey)))
        buffer.events += event
        // With sendWaitMessages 3, four events for one table send three and leave the fourth in a
        // new buffer.
        if (buffer.events.size >= sendWaitMessages) {
          reportEvents(buffer.id)
        }
      }

    case DrainEvents(id) =>
      reportEvents(id)

    // Send results arrive here through pipeTo, and failures arrive as Status.Failure; both are
    // only logged.
    case res: HttpResponse =>
      logger.debug(s"Logs reporting finished with status:= ${res.status}")

    case Status.Failure(ex) =>
      logger.error("Failed to report insight logs to server", ex)
  }
}
