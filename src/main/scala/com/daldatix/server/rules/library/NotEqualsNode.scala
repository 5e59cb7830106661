/*
 * A singleton comparison operator without fields, matched by the object itself.
 */
package com.daldatix.server.rules.library

case object NotEqualsNode extends ComparisonOperatorNode
