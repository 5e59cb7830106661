/*
 * Pairs one metric with one predicate as an atomic condition node typed for simple metric
 * conditions.
 */
package com.daldatix.server.rules.library

case class BasicSimpleMetricConditionNode(metricNode: MetricNode, metricPredicateNode: MetricPredicateNode) extends AtomicConditionNode[SimpleMetricConditionType.type]
