/*
 * Immutable MetricPredicateNode that pairs a ComparisonOperatorNode with a ConstantNode literal
 * and carries no logic of its own.
 */
package com.daldatix.server.rules.library

case class ComparisonPredicateNode(
  val comparisonOperator: ComparisonOperatorNode,
  val literal: ConstantNode) extends MetricPredicateNode {}
