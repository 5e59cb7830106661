/*
 * A Token variant that stores its value as a Double, compared by that value.
 */
package com.daldatix.server.rules.library

case class INT_LITERAL(double: Double) extends Token
