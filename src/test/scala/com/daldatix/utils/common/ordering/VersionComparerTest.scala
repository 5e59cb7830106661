/*
 * Checks that VersionComparer compares dotted versions part by part as numbers, so 1.10 is above
 * 1.9, and that 1.2 equals 1.2.0. It also checks that empty, negative or non-numeric parts throw
 * IllegalArgumentException.
 */
package com.daldatix.utils.common.ordering

import org.junit.Assert._
import org.junit.Test

class VersionComparerTest {
  @Test
  def versionsCompareByNumericPartsAndMalformedOnesAreRejected(): Unit = {
    assertTrue(VersionComparer.compare("1.10", "1.9") > 0)
    assertTrue(VersionComparer.compare("2.0.1", "10") < 0)
    assertEquals(0, VersionComparer.compare("1.2", "1.2.0"))

    for ((x, y) <- Seq("" -> "1", "1.-2" -> "1", "1" -> "1.b"))
      try { VersionComparer.compare(x, y); fail(s"$x vs $y") } catch { case _: IllegalArgumentException => }
  }
}
