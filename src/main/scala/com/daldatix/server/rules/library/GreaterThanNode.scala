/*
 * Declares GreaterThanNode as a case object, so every rule shares one ComparisonOperatorNode
 * instance.
 */
package com.daldatix.server.rules.library

case object GreaterThanNode extends ComparisonOperatorNode
