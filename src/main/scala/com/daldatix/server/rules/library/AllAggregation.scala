/*
 * Declares a parameterless singleton AggregationSpecifier, matched and compared as one shared
 * instance.
 */
package com.daldatix.server.rules.library

case object AllAggregation extends AggregationSpecifier
