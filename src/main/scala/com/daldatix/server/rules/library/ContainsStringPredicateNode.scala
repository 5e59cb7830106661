/*
 * MetricPredicateNode that wraps a single StringConstant and defines no behaviour of its own.
 */
package com.daldatix.server.rules.library

case class ContainsStringPredicateNode(
  val value: StringConstant) extends MetricPredicateNode {}
