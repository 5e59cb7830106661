package com.daldatix.utils.common.logging

import java.util.regex.Pattern

import ch.qos.logback.classic.pattern.ThrowableProxyConverter
import ch.qos.logback.classic.spi.IThrowableProxy

/**
 * Writes stack traces with every line starting with "! ", so they stand apart from the log
 * messages around them.
 */
class PrefixedThrowableProxyConverter extends ThrowableProxyConverter {

  override protected def throwableProxyToString(tp: IThrowableProxy): String =
    PrefixedThrowableProxyConverter.prefixLines(super.throwableProxyToString(tp))
}

object PrefixedThrowableProxyConverter {
  private val LineStart = Pattern.compile("^\\t?", Pattern.MULTILINE)
  private val Prefix = "! "

  /**
   * Puts the prefix at the start of every line, in place of a leading tab.
   */
  def prefixLines(text: String): String = LineStart.matcher(text).replaceAll(Prefix)
}
