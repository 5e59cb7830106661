/*
 * Field-less singleton atomic condition typed for full metric conditions, the counterpart of
 * FalseFullMetricConditionNode.
 */
package com.daldatix.server.rules.library

case object TrueFullMetricConditionNode extends AtomicConditionNode[FullMetricConditionType.type]
