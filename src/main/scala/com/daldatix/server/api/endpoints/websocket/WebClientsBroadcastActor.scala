/*
 * Keeps a set of joined client actors and forwards each BroadcastMessage to all of them, adding a
 * client on ClientJoined and dropping it when its watched actor terminates.
 */
package com.daldatix.server.api.endpoints.websocket

import akka.actor.{ActorRef, Props, Terminated}
import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.instrument.measures.{EmptyMeasurer, MetricMeasurer}

object WebClientsBroadcastActor {

  def props() = Props(new WebClientsBroadcastActor())
}

class WebClientsBroadcastActor(implicit val metricMeasurer: MetricMeasurer = EmptyMeasurer) extends DaldatixActor {
  /**
   * Membership lives only in the behaviour's argument and starts empty.
   */
  override def receive: Receive = listening(Set.empty[ActorRef])

  private def listening(connectedWebClients: Set[ActorRef]): Receive = {
    case message: BroadcastMessage => {
      logger.info("Broadcasting message: {}.", message)
      // A client that joined twice receives one copy, since the set holds it once.
      connectedWebClients.foreach(_ ! message)
    }
    case ClientJoined(client) => {
      logger.info("Client joined: {}.", client)
      // Watching here is what delivers the Terminated message below; without it, stopped clients
      // would stay in the set.
      context.watch(client)
      context.become(listening(connectedWebClients + client))
    }
    case Terminated(client) => {
      logger.info("Client closed: {}.", client)
      context.become(listening(connectedWebClients - client))
    }
  }
}

case class ClientJoined(client: ActorRef)
