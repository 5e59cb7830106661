/*
 * Decides by recursion whether text fits a pattern in which '*' matches any run of characters,
 * including none, and every other character must match exactly.
 */
package com.daldatix.server.alerts

// Matches text against a pattern in which '*' stands for any sequence of characters
class AsteriskPatternMatcher extends PatternMatcher {
  /**
   * Example: "abc" against "a*c" first tries '*' as empty, which fails, then lets it consume "b",
   * which succeeds.
   */
  override def isTextDefinedInPattern(text: String, pattern: String): Boolean =
    if (text == pattern)
      true
    else if (pattern == "*")
      true
    else if (text.isEmpty || pattern.isEmpty)
      false
    else if (pattern.charAt(0) equals text.charAt(0))
      isTextDefinedInPattern(text.substring(1), pattern.substring(1));
    else if ((pattern.charAt(0) equals '*') == true && (text.isEmpty) == false)
      ((isTextDefinedInPattern(text, pattern.substring(1))) || (isTextDefinedInPattern(text.substring(1), pattern)))
    else
      false
}
