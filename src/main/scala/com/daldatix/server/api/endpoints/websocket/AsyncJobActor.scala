/*
 * Routes websocket async job requests to per-request child actors and relays their results back to
 * the client. A WebsocketAsyncJobRequest is matched on request type and payload class, a child job
 * actor is created and sent DoJob, and the later WebsocketAsyncJobResponse is forwarded to the
 * reference carried inside it.
 */
package com.daldatix.server.api.endpoints.websocket

import java.util.UUID

import akka.actor.{ActorRef, Props}
import com.daldatix.server.api.endpoints.websocket.WebClientActor.{WebsocketAsyncJobRequest, WebsocketAsyncJobResponse}
import com.daldatix.server.taskmanager.CollectorManager
import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.instrument.measures.{EmptyMeasurer, MetricMeasurer}

import scala.concurrent.duration.FiniteDuration

object AsyncJobActor {
  def props(collectorManager: CollectorManager, timeout: FiniteDuration): Props = {
    Props(new AsyncJobActor(collectorManager, timeout))
  }

  /**
   * A random UUID keeps each created name unique.
   */
  def createName() = s"async-job-actor-${UUID.randomUUID()}"
}

class AsyncJobActor(collectorManager: CollectorManager, timeout: FiniteDuration)(implicit val metricMeasurer: MetricMeasurer = EmptyMeasurer)
  extends DaldatixActor {

  override def receive: Receive = {
    case WebsocketAsyncJobRequest(_sender, AsyncJobRequest(requestType, requestId, timestamp, data)) =>
      logger.debug(s"Request message ${requestType}: ${data} :${sender()} ")
      handleRequest(_sender, requestType, requestId, timestamp, data)
    // Replies go to the reference carried in the message, not to sender(), which here is the child
    // job actor.
    case message @ WebsocketAsyncJobResponse(_sender, response) =>
      logger.debug(s"Request done ${response.requestType}: ${response}")
      _sender ! message
  }

  /**
   * Both the type string and the payload class must match; any other pairing is dropped without a
   * reply.
   */
  def handleRequest(_sender: ActorRef, requestType: String, requestId: String, timestamp: Long, data: AsyncJobData): Unit = (requestType, data) match {
    case (AsyncJob.ASYNC_JOB_TEST_INTERROGATION, job: AsyncTestInterrogationJob) =>
      val requestActor = context.actorOf(
        AsyncTestInterrogationJobActor.props(collectorManager, job, requestType, requestId, timestamp, _sender, timeout),
        AsyncTestInterrogationJobActor.name(requestId, timestamp))

      requestActor ! AsyncTestInterrogationJobActor.DoJob
    case _ => // todo: probably need to send back some kind of error response
  }
}
