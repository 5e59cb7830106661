/*
 * Bridges one websocket client and an async job actor: it waits for Connected to learn the
 * outgoing actor, then forwards each job request to the job actor and pushes each job response out
 * through that outgoing reference.
 */
package com.daldatix.server.api.endpoints.websocket

import akka.actor.ActorRef
import com.daldatix.server.api.endpoints.websocket.WebClientActor.{Connected, WebsocketAsyncJobRequest, WebsocketAsyncJobResponse}
import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.instrument.measures.{EmptyMeasurer, MetricMeasurer}

class WebClientActor(asyncJobActor: ActorRef)(implicit val metricMeasurer: MetricMeasurer = EmptyMeasurer)
  extends DaldatixActor {

  @scala.throws[Exception](classOf[Exception])
  override def preStart(): Unit = {
    super.preStart()
    logger.info("Starting Websocket Actor")
  }

  override def postStop(): Unit = {
    logger.info("Websocket actor stopped. {}", self)
    super.postStop()
  }

  /**
   * Before Connected arrives, requests and responses match no case and go unhandled; after the
   * switch, a further Connected is unhandled too.
   */
  override def receive: Receive = {
    case Connected(outgoing) =>
      logger.info("Client connected!")
      context.become(connected(outgoing))
  }

  /**
   * The outgoing reference is held only in this closure, not in a field, and every response goes
   * to it whatever actor sent it.
   */
  def connected(outgoing: ActorRef): Receive = {
    case websocketAsyncJobRequest: WebsocketAsyncJobRequest =>
      logger.debug("Sending request to asyncJobActor, {}", websocketAsyncJobRequest.asyncJob)
      asyncJobActor ! websocketAsyncJobRequest
    case websocketAsyncJobResponse: WebsocketAsyncJobResponse =>
      logger.debug("Received result message from {}", sender)
      outgoing ! websocketAsyncJobResponse
  }
}

object WebClientActor {

  case class Connected(out: ActorRef)

  /**
   * This sender field is carried inside the message unchanged and is separate from the sender Akka
   * attaches on delivery.
   */
  case class WebsocketAsyncJobRequest(sender: ActorRef, asyncJob: AsyncJobRequest)

  case class WebsocketAsyncJobResponse(sender: ActorRef, asyncJob: AsyncJobResponse)

}
