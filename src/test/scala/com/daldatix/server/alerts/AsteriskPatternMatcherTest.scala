package com.daldatix.server.alerts

import org.junit.Assert._
import org.junit.Test

/** The patterns of rule exclusions: '*' stands for any run of characters, anywhere in the pattern. */
class AsteriskPatternMatcherTest {

  @Test
  def asteriskMatchesAnyRunOfCharacters(): Unit = {
    val matcher = new AsteriskPatternMatcher
    def matches(pattern: String, texts: String*) = texts.map(matcher.isTextDefinedInPattern(_, pattern))
    assertEquals(Seq(true, true, true, false, false), matches("eth*/1", "eth/1", "eth0/1", "eth0/2/1", "eth0/2", "xeth0/1"))
    assertEquals(Seq(true, true, false), matches("*disk*", "disk", "/var disk full", "dis"))
  }
}
