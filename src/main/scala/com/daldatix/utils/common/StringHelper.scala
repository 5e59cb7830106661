package com.daldatix.utils.common

object StringHelper {

  /**
   * Splits at every occurrence of the delimiter, taken literally (not as a regex); empty parts
   * at the end are dropped, e.g. "1.2." gives Seq("1", "2").
   */
  def splitString(string: String, delimiter: String): Seq[String] =
    string.split(java.util.regex.Pattern.quote(delimiter)).toSeq
}
