/*
 * Condition-tree node wrapping exactly one child node that shares condition type T.
 */
package com.daldatix.server.rules.library

import com.daldatix.server.rules.library

case class NotNode[T <: ConditionType](innerNode: library.ConditionNode[T]) extends ConditionNode[T]
