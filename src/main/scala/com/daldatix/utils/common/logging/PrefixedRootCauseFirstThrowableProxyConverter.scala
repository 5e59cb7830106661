/*
 * Renders a logged exception's stack trace with the root cause first, then starts each line with
 * "! " so the trace stands apart from the log messages.
 */
package com.daldatix.utils.common.logging

import ch.qos.logback.classic.pattern.RootCauseFirstThrowableProxyConverter
import ch.qos.logback.classic.spi.IThrowableProxy

/**
 * Like [[PrefixedThrowableProxyConverter]], with the root cause written first.
 */
class PrefixedRootCauseFirstThrowableProxyConverter extends RootCauseFirstThrowableProxyConverter {

  override protected def throwableProxyToString(tp: IThrowableProxy): String =
    // The parent renders the whole trace first. prefixLines then puts the prefix at each line
    // start, in place of any leading tab.
    PrefixedThrowableProxyConverter.prefixLines(super.throwableProxyToString(tp))
}
