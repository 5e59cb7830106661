/*
 * An AggregationSpecifier carrying an integer k; case-class equality compares k.
 */
package com.daldatix.server.rules.library

case class AtLeastKAggregeation(k: Int) extends AggregationSpecifier
