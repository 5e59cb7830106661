package com.daldatix.server.alerts

/**
 * Tells whether a text is described by a pattern.
 */
trait PatternMatcher {
  def isTextDefinedInPattern(text: String, pattern: String): Boolean
}
