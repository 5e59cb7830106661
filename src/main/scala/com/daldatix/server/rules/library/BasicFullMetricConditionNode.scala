/*
 * An atomic full-metric condition pairing a TagsAggregation with a simple-metric condition node.
 */
package com.daldatix.server.rules.library

case class BasicFullMetricConditionNode(
  tagsAggregation: TagsAggregation,
  simpleMetricCondition: ConditionNode[SimpleMetricConditionType.type]) extends AtomicConditionNode[FullMetricConditionType.type]
