/*
 * Wraps a Double as a DoubleConstant node; two nodes are equal when their number fields are equal.
 */
package com.daldatix.server.rules.library

case class NumberLiteralNode(number: Double) extends DoubleConstant
