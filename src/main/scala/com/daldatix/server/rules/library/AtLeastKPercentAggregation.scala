/*
 * A case class form of AggregationSpecifier whose only data is the threshold kPercent.
 */
package com.daldatix.server.rules.library

case class AtLeastKPercentAggregation(kPercent: Double) extends AggregationSpecifier
