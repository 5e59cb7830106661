package com.daldatix.ruleengine.expressions.conditions

import com.daldatix.ruleengine.expressions.Expression

/**
  * a condition the checks if the given collection is not empty
  *
  * @param collection the collection to check if is empty
  * @tparam A the type of values in the collection
  */
case class ResultsFound[A](collection: Expression[Iterable[A]]) extends Condition {
  /**
   * The result is never unknown. An empty collection gives Some(false).
   */
  override def eval(time: Long): Option[Boolean] = Some(collection.eval(time).nonEmpty)

  override def args: Set[Expression[_]] = Set(collection)
}
