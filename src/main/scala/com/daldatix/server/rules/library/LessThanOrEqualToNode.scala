/*
 * Declares LessThanOrEqualToNode as a case object, giving one shared ComparisonOperatorNode value.
 */
package com.daldatix.server.rules.library

case object LessThanOrEqualToNode extends ComparisonOperatorNode
