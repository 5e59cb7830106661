/*
 * Logs each unhandled message at error level with its sender, recipient and current state name,
 * then hands it to Akka's default unhandled handling.
 */
package com.daldatix.utils.common.akka

import akka.actor.Actor

trait UnhandledMessageListener extends Actor with StateLoggingActor {
  override def unhandled(msg: Any): Unit = {
    stateLogger.error(
      s"""Unhandled message (${msg.getClass.getSimpleName})
         |	- FROM: ${sender().path}
         |	- TO: ${self.path}
         |	- STATE: ${getState()}
         |	- MSG: $msg""".stripMargin)
    super.unhandled(msg)
  }
}
