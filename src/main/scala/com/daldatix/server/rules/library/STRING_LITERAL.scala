/*
 * A Token variant wrapping one String in field str, compared by that string.
 */
package com.daldatix.server.rules.library

case class STRING_LITERAL(str: String) extends Token
