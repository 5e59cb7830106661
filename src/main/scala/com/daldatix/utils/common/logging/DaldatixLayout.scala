package com.daldatix.utils.common.logging

import ch.qos.logback.classic.PatternLayout

/**
 * ==Configuration==
 * In logback.xml configure an appender to use this class as follows:
 * {{{
 * <configuration>
 *   <appender name="STDOUT" class="ch.qos.logback.core.ConsoleAppender">
 *      <layout class="com.daldatix.utils.common.logging.DaldatixLayout"/>
 *   </appender>
 *
 *   <root level="DEBUG">
 *     <appender-ref ref="STDOUT" />
 *   </root>
 * </configuration>
 * }}}
 */
class DaldatixLayout() extends PatternLayout {

  // Keeps the pattern string from being written as a header line at the start of the output.
  setOutputPatternAsHeader(false)

  //add the converter class names before we setPattern so the underlying
  //PatternLayout will instantiate them.
  this.getDefaultConverterMap.put("ex", classOf[PrefixedThrowableProxyConverter].getName)
  this.getDefaultConverterMap.put("xEx", classOf[PrefixedExtendedThrowableProxyConverter].getName)
  this.getDefaultConverterMap.put("rEx", classOf[PrefixedRootCauseFirstThrowableProxyConverter].getName)
  this.getDefaultConverterMap.put("censored", classOf[SensitiveDataStrippingMessageConverter].getName)

  // %rEx resolves to the prefixed root-cause-first converter mapped above, so stack traces print
  // the root cause first.
  setPattern("%coloredLevel [%d{ISO8601}] %c: %m%n%rEx")
}
