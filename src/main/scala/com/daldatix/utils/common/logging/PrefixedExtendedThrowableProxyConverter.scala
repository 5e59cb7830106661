/*
 * Adds to each rendered stack frame the packaging data Logback attaches, such as the jar the class
 * came from.
 */
package com.daldatix.utils.common.logging

import ch.qos.logback.classic.spi.{StackTraceElementProxy, ThrowableProxyUtil}

class PrefixedExtendedThrowableProxyConverter extends PrefixedThrowableProxyConverter {

  override protected def extraData(builder: java.lang.StringBuilder, step: StackTraceElementProxy):Unit = {
    // A null frame adds nothing.
    if (step != null) {
      ThrowableProxyUtil.subjoinPackagingData(builder, step);
    }
  }

}
