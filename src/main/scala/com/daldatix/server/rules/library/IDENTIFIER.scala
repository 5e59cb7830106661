/*
 * A Token variant wrapping one String; two instances are equal when their strings match.
 */
package com.daldatix.server.rules.library

case class IDENTIFIER(s: String) extends Token
