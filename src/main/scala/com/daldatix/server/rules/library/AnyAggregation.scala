/*
 * Declares another parameterless singleton AggregationSpecifier, distinct from any other case
 * object.
 */
package com.daldatix.server.rules.library

case object AnyAggregation extends AggregationSpecifier
