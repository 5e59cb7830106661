/*
 * Provides a publish-subscribe bus for actors: each event is classified by its topic string and
 * sent with a plain tell to every actor subscribed to that topic. A shared instance is created
 * lazily on first use of default.
 */
package com.daldatix.utils.common.akka

import akka.actor.ActorRef
import akka.event.{ActorEventBus, LookupClassification}

class EventAggregator extends ActorEventBus with LookupClassification {
	override type Event = EventAggregator.EventBusMessage
	override type Classifier = String

	override protected def classify(event: EventAggregator.EventBusMessage): String = {
		event.topic
	}

	override protected def publish(event: EventAggregator.EventBusMessage, subscriber: ActorRef): Unit = {
		subscriber ! event
	}

	/**
	 * Gives the expected number of distinct topics, which sizes the subscriber index.
	 */
	override protected def mapSize(): Int = 16
}

object EventAggregator {
	private lazy val instance = new EventAggregator

	def default: EventAggregator = instance

	object Topics {
		val COMMAND_REMOTE_CANCELED = "command-remote-canceled"
	}

	sealed trait EventBusMessage {
		def topic: String
	}

	final case class CommandRemotesCanceled(deviceId: String, commandName: String, timestamp: Long = System.currentTimeMillis) extends EventBusMessage {
		override def topic: String = EventAggregator.Topics.COMMAND_REMOTE_CANCELED
	}

}
