/*
 * A Token variant wrapping one Double; case-class equality compares tokens by that value.
 */
package com.daldatix.server.rules.library

case class DOUBLE_LITERAL(double: Double) extends Token
