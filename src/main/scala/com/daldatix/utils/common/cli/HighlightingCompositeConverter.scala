/*
 * Colors each log line by its Logback level, returning the ANSI code the base converter wraps
 * around the output.
 */
package com.daldatix.utils.common.cli

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.pattern.color.ForegroundCompositeConverterBase

/**
 * Custom Logback log coloring,
 * part of the logging configuration from `logback.xml`.
 */
class HighlightingCompositeConverter extends ForegroundCompositeConverterBase[ILoggingEvent] {

  /**
   * Unmatched levels fall back to 39, the terminal's default color.
   */
  override protected def getForegroundColorCode(event: ILoggingEvent): String = event.getLevel.toInt match {
    case 40000 => "1;31"
    case 30000 => "1;35"
    case 20000 => "32"
    case 5000  => "34"
    case 10000 => "1;32"
    case _     => "39"
  }
}
