/*
 * Turns the most recent value of a multi-dimension snapshot into a set of scopes, one per
 * dimension, with every key namespaced by the given name. The companion builds this from a
 * snapshot name alone.
 */
package com.daldatix.ruleengine.expressions.data

import com.daldatix.ruleengine.Scope.Scope
import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.ruleengine.{InvisibleScopeKey, ScopeKey}
import com.daldatix.server.common.data.Snapshot.MultiDimensionSnapshot

case class IterateSnapshotDimensionExpression(name: String, expression: Expression[MultiDimensionSnapshot]) extends Expression[Set[Scope]] {
  override def eval(time: Long): Set[Scope] = {
    // Equal dimensions yield equal scopes, which collapse into one in the resulting set.
    expression.eval(time).mostRecent.value.map{ dimension =>
      dimension.map {case (key, value) => (InvisibleScopeKey(key, namespace = Some(name)): ScopeKey) -> value} }.toSet
  }

  override def args: Set[Expression[_]] = Set(expression)
}

object IterateSnapshotDimensionExpression {
  def apply(snapshotName: String): IterateSnapshotDimensionExpression = IterateSnapshotDimensionExpression(snapshotName, SnapshotExpression(snapshotName).asMulti)
}
