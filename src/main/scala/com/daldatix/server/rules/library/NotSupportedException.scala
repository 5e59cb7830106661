/*
 * Marks AST features the condition builders reject, as a BuilderException subtype.
 */
package com.daldatix.server.rules.library

case class NotSupportedException(msg: String) extends BuilderException(msg)
