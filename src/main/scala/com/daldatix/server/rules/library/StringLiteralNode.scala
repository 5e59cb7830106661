/*
 * Wraps a String as a StringConstant node; equality and hashing follow the string field.
 */
package com.daldatix.server.rules.library

case class StringLiteralNode(string: String) extends StringConstant
