/*
 * Wraps an ActorRef behind a typed facade. Subclasses supply the delegate and expose
 * fire-and-forget or ask-based calls. The builder creates the actor from Props in a given context,
 * named or not, and wraps the result with a function the caller supplies.
 */
package com.daldatix.utils.common.akka

import akka.actor.{Actor, ActorRef, ActorRefFactory, PoisonPill, Props}

import scala.concurrent.duration._
import akka.pattern.ask

import scala.concurrent.Future
import scala.reflect.ClassTag

trait CustomActorRef {
	protected def delegate: ActorRef

	def stop()(implicit sender: ActorRef = Actor.noSender): Unit = {
		delegate.!(PoisonPill)(sender)
	}

	def gracefulStop()(implicit timeout: FiniteDuration): Future[Boolean] = {
		akka.pattern.gracefulStop(delegate, timeout)
	}

	protected def noResponse(message: Any): Unit = {
		(delegate.tell(message, Actor.noSender))
	}

	/**
	 * Uses the ask pattern with a one-day default timeout, and the future fails if the reply is
	 * not of type REPLY.
	 */
	protected def withResponse[REPLY: ClassTag](message: Any, timeout: FiniteDuration = 1.day): Future[REPLY] = {
		(delegate ? message) (timeout).mapTo[REPLY]
	}
}

class CustomActorRefBuilder[REF <: CustomActorRef](props:Props, delegateToCustom: (ActorRef) => REF) {
	def build(context: ActorRefFactory, name: Option[String] = None): REF = {
		val ref = name
			.map(context.actorOf(props, _))
			.getOrElse(context.actorOf(props))
		delegateToCustom(ref)
	}
}

object CustomActorRefBuilder {
	def apply[ACTOR <: Actor : ClassTag, REF <: CustomActorRef](actor: => ACTOR)(delegateToCustom: (ActorRef) => REF): CustomActorRefBuilder[REF] = {
		new CustomActorRefBuilder(Props(actor),delegateToCustom)
	}
}
