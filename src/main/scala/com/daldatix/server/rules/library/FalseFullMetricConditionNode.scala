/*
 * Field-less singleton atomic condition typed for full metric conditions, so equality is by
 * identity.
 */
package com.daldatix.server.rules.library

case object FalseFullMetricConditionNode extends AtomicConditionNode[FullMetricConditionType.type]
