/*
 * Field-less singleton atomic condition typed for simple metric conditions; only usable where that
 * condition type fits.
 */
package com.daldatix.server.rules.library

case object FalseSimpleMetricConditionNode extends AtomicConditionNode[SimpleMetricConditionType.type]
