/*
 * A tag predicate node that carries one string value, shaped like EqualsStringTagPredicateNode.
 */
package com.daldatix.server.rules.library

case class NotEqualsStringTagPredicateNode(value: String) extends TagPredicateNode
