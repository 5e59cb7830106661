/*
 * A metric predicate node holding one StringConstant; case-class equality and pattern matching
 * compare that value.
 */
package com.daldatix.server.rules.library

case class EndsWithPredicateNode(value: StringConstant) extends MetricPredicateNode
