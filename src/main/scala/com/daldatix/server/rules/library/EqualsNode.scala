/*
 * A data-free singleton comparison operator, so matches on it need no fields.
 */
package com.daldatix.server.rules.library

case object EqualsNode extends ComparisonOperatorNode
