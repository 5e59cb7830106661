/*
 * Tracks a readable name for the actor's current behaviour next to context.become and logs each
 * named transition at debug level. Every overload routes to the Option variant, which keeps the
 * old name when none is given.
 */
package com.daldatix.utils.common.akka

import akka.actor.Actor
import com.typesafe.scalalogging.Logger
import org.slf4j.LoggerFactory

trait StateLoggingActor {
  this: Actor =>

  private var state: String = initialState()

  protected def initialState(): String = "Receive"

  protected def getState(): String = state

  protected def changeState(newState: Receive, newStateName: Option[String] = None): Unit = {
    newStateName foreach { name =>
      stateLogger.debug("State changed FROM: '{}' TO: '{}'", state, name)
      state = name
    }
    context.become(newState)
  }

  protected def changeState(newState: Receive, newStateName: String): Unit =
    changeState(newState, Some(newStateName))

  protected def changeState(newStateName: String)(newState: Receive): Unit =
    changeState(newState, newStateName)

  /**
   * Builds a new logger on every call, named after the concrete runtime class.
   */
  protected def stateLogger(): Logger = Logger(LoggerFactory.getLogger(getClass.getName))
}
