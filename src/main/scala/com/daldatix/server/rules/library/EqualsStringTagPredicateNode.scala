/*
 * A tag predicate node that carries a single string operand value.
 */
package com.daldatix.server.rules.library

case class EqualsStringTagPredicateNode(value: String) extends TagPredicateNode
