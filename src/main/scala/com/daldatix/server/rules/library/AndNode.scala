/*
 * Condition-tree node holding a sequence of child nodes, all bound to one condition type T; an
 * empty sequence is accepted.
 */
package com.daldatix.server.rules.library

import com.daldatix.server.rules.library

case class AndNode[T <: ConditionType](innerNodes: Seq[library.ConditionNode[T]]) extends ConditionNode[T]
