/*
 * A metric predicate node that wraps another MetricNode instead of a string constant.
 */
package com.daldatix.server.rules.library

case class EqualsAsSetPredicateNode(metric: MetricNode) extends MetricPredicateNode
