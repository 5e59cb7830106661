/*
 * Checks that building a Request, which mixes in InputValidator, throws IllegalArgumentException
 * when any string matches a blacklist pattern. That string may be a top-level field, a value in
 * the optional map, or a note inside a nested Inner.
 */
package com.daldatix.apidata

import org.junit.Assert._
import org.junit.Test

object InputValidatorTest {
  case class Inner(note: Option[String])
  case class Request(name: String, tags: Option[Map[String, String]] = None, inner: Seq[Inner] = Nil) extends InputValidator
}

class InputValidatorTest {
  import InputValidatorTest._

  private def rejected(request: => Request) = try { request; false } catch { case _: IllegalArgumentException => true }

  @Test
  def blacklistedValuesAreRejectedWhereverTheyAreNested(): Unit = {
    // The blacklists are global, so they are saved here and restored in finally; later tests then
    // see the lists they started with.
    val (special, html) = (InputValidator.blacklistSpecialCharacters, InputValidator.blacklistHtmlTags)
    try {
      assertFalse(rejected(Request("<b>")))

      InputValidator.updateBlacklistSpecialCharacters(Some(Seq(".*[;`].*")))
      InputValidator.updateBlacklistHtmlTags(Some(Seq(".*<[a-z]+>.*")))
      // "a < b" passes because the tag pattern needs letters right after "<" followed by ">".
      assertFalse(rejected(Request("core-1", Some(Map("site" -> "a < b")), Seq(Inner(Some("ok"))))))
      assertTrue(rejected(Request("x;rm")))
      assertTrue(rejected(Request("core-1", Some(Map("site" -> "<script>")))))
      // Inner(None) has nothing to check; the second Inner's backquote is what rejects the
      // request.
      assertTrue(rejected(Request("core-1", inner = Seq(Inner(None), Inner(Some("a`b"))))))
    } finally {
      InputValidator.updateBlacklistSpecialCharacters(special)
      InputValidator.updateBlacklistHtmlTags(html)
    }
  }
}
