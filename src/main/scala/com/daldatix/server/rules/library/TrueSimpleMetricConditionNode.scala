/*
 * Field-less singleton atomic condition typed for simple metric conditions, the counterpart of
 * FalseSimpleMetricConditionNode.
 */
package com.daldatix.server.rules.library

case object TrueSimpleMetricConditionNode extends AtomicConditionNode[SimpleMetricConditionType.type]
