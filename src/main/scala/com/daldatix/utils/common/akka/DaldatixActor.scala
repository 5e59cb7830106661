/*
 * Base actor trait that mixes in unhandled-message logging, state tracking and InstrumentedActor,
 * exposes the dispatcher as the implicit ExecutionContext, and logs restarts at warn and stops at
 * debug.
 */
package com.daldatix.utils.common.akka

import akka.actor._
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.ExecutionContext

trait DaldatixActor extends Actor with UnhandledMessageListener  with InstrumentedActor with StrictLogging {
  /**
   * Futures started from this actor run on its own dispatcher.
   */
  implicit val ec: ExecutionContext = context.dispatcher

  override def postRestart(reason: Throwable): Unit = {
    super.postRestart(reason)
    logger.warn(s"{} restarting due to {}", getClass.getName, reason.getMessage)
  }

  override def postStop(): Unit = {
    logger.debug(s"Stopping Actor: {}", getClass.getName)
    super.postStop()
  }
}
