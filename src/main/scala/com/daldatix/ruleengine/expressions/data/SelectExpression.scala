/*
 * Turns the visible part of the evaluation scope into a tag equality filter and hands it to
 * subclasses to select a set of values.
 */
package com.daldatix.ruleengine.expressions.data

import com.daldatix.ruleengine.Scope.Scope
import com.daldatix.ruleengine.expressions.scope.ScopableExpression
import com.daldatix.ruleengine.expressions.EvaluationException
import com.daldatix.server.common.data.conditions.{TagsStoreCondition, And, Equals}

abstract class SelectExpression[A] extends ScopableExpression[Set[A]] {
  override def evalWithScope(time: Long, scope: Scope): Set[A] = {
    // Only visible keys count, and each must map to a String, or evaluation fails with an
    // EvaluationException.
    val conditions = scope.filterKeys(_.isVisible).collect {
      case (key, value: String) => Equals(key.name, value)
      case (key, nonString) => throw new EvaluationException(s"Encountered a non-String scopable value: '$key' -> $nonString")
    }

    // An empty visible scope passes None instead of an empty conjunction.
    val scopeCondition = if (conditions.isEmpty) None else Some(And(conditions.toSeq, true))

    evalWithCondition(time, scopeCondition)
  }

  protected def evalWithCondition(time: Long, scopeCondition: Option[TagsStoreCondition]): Set[A]
}
