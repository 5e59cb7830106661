package com.daldatix.utils.common.logging

import ch.qos.logback.classic.pattern.ClassicConverter
import ch.qos.logback.classic.spi.ILoggingEvent

/**
 * A custom logback pattern converter used for stripping sensitive data from log messages
 *
 */
class SensitiveDataStrippingMessageConverter extends ClassicConverter {
  import SensitiveDataStrippingMessageConverter._

  /**
   * The formatted message already has its arguments filled in, so values passed as parameters are
   * masked too.
   */
  override def convert(event: ILoggingEvent): String = stripSensitiveData(event.getFormattedMessage)

  private def stripSensitiveData(message: AnyRef): String = {
    // Each pattern runs on the output of the previous one. The "key" pattern also matches inside
    // "api-key" and "ssh-key", so those values can be masked more than once.
    patterns.foldLeft(message.toString) { case (msg, pattern) =>
      msg.replaceAll(pattern._1, pattern._2)
    }
  }
}

object SensitiveDataStrippingMessageConverter {
  //add your sensitive keys here, make sure to add delimiters for these keys below
  val sensitiveKeys = Set("password", "api-key", "ssh-key", "passphrase", "apscookie", "vdom_session", "ccsrftoken", "key")
  // last value is for json
  val delims = Set("->", "=", "\":")
  /**
   * These are regex fragments: "$" is the end-of-input anchor, so a value at the end of the
   * message is masked too, and "\\)" is a literal parenthesis.
   */
  val ends = Set(",", "$", "&", "\\)")

  private val patterns = createPatterns(sensitiveKeys).toList

  private def createPatterns(keys: Set[String]): Set[(String, String)] = {
    // For example, "password = abc," becomes "password = *****,". Because of the lazy match, only
    // the text up to the first end marker is replaced.
    keys.map(key =>
      (s"(?s)($key\\s*)(${delims.mkString("|")})(\\s*)(.+?)(${ends.mkString("|")})", "$1$2$3*****$5"))
  }
}
