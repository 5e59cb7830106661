/*
 * Marker trait for comparison operators such as EqualsNode and GreaterThanNode.
 */
package com.daldatix.server.rules.library

trait ComparisonOperatorNode
