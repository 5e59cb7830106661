/*
 * Declares GreaterThanOrEqualToNode as a single shared ComparisonOperatorNode instance, matchable
 * by name.
 */
package com.daldatix.server.rules.library

case object GreaterThanOrEqualToNode extends ComparisonOperatorNode
