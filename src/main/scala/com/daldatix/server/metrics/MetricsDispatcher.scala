/*
 * An actor that keeps its subscriber list as behaviour state and replaces it through
 * context.become on Subscribe, UnSubscribe or a subscriber's termination. Each MetricMessage is
 * forwarded to every current subscriber, so they see the original sender.
 */
package com.daldatix.server.metrics

import akka.actor.{ActorRef, Props, Terminated}
import com.daldatix.apidata.metrics.MetricMessage
import com.daldatix.server.metrics.MetricsDispatcher.{UnSubscribe, Subscribe}
import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.instrument.measures.{EmptyMeasurer, MetricMeasurer}

//All metrics are broadcasted to all subscribers 
class MetricsDispatcher(subscribers: List[ActorRef])(implicit val metricMeasurer: MetricMeasurer = EmptyMeasurer) extends DaldatixActor {
  override def receive: Receive = inProgress(subscribers)

  def inProgress(subscribers: List[ActorRef]): Receive = {
    case Subscribe => {
      // There is no duplicate check, so an actor that subscribes twice is listed twice and gets
      // each message twice.
      context.become(inProgress(sender() :: subscribers))
      context.watch(sender())
    }
    case UnSubscribe => {
      context.become(inProgress(subscribers.filterNot(_ == sender())))
      context.unwatch(sender())

    }
    case m: MetricMessage => {
      subscribers.foreach(_.forward(m))
    }
    // Terminated arrives only for watched actors, so a stopped subscriber is dropped without
    // sending UnSubscribe.
    case Terminated(sub) => context.become(inProgress(subscribers.filterNot(_ == sub)))
  }

}

object MetricsDispatcher {
  def props(subscribers: List[ActorRef]): Props = Props(new MetricsDispatcher(subscribers))

  case object Subscribe

  case object UnSubscribe

}
