/*
 * A singleton comparison operator with no fields; each use shares one instance.
 */
package com.daldatix.server.rules.library

case object LessThanNode extends ComparisonOperatorNode
