package com.daldatix.utils.common.cli

import ch.qos.logback.classic.pattern.ThrowableHandlingConverter
import ch.qos.logback.classic.spi.{ ILoggingEvent, ThrowableProxy }

/**
 * Custom Logback thrown exception converter,
 * part of the logging configuration from `logback.xml`.
 */
class CustomExceptionConverter extends ThrowableHandlingConverter {

  /**
   * Only a ThrowableProxy exposes the Throwable; any other proxy prints nothing.
   */
  override def convert(event: ILoggingEvent): String = {
    event.getThrowableProxy match {
      case tp: ThrowableProxy => printException(tp.getThrowable)
      case _                  => ""
    }
  }

  /**
   * For a three-cause chain the result is "\nmsgA\nmsgB\nmsgC"; null messages print as "null".
   */
  private def printException(exception: Throwable): String = {
    // Collects the messages along the cause chain, stopping at a repeated message
    @scala.annotation.tailrec
    def innerPrintException(exception: Throwable, messages: Seq[String]): Seq[String] = exception match {
      case null => messages
      // Stops at the first repeated message, which also ends cyclic cause chains; a second null
      // message ends the chain too.
      case ex if messages.contains(ex.getMessage) => messages
      case ex => innerPrintException(ex.getCause, messages ++ Seq(ex.getMessage))
    }

    "\n" + innerPrintException(exception, Seq())
      //Remove long messages of akka unless they contain the word Expected which signals it may be a ConfigException
      .filter(text => text == null || text.size < 1000 || text.contains("Expected"))
      .mkString("\n")
  }
}
