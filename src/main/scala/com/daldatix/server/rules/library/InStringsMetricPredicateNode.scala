/*
 * MetricPredicateNode holding a sequence of StringConstant values; nothing here rules out an empty
 * sequence or duplicates.
 */
package com.daldatix.server.rules.library

case class InStringsMetricPredicateNode(
  val values: Seq[StringConstant]) extends MetricPredicateNode {}
