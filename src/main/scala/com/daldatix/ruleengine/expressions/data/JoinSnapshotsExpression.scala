/*
 * Inner-joins two or more named snapshots, each on its own join key, and yields one scope per
 * combination of matching dimensions. Each snapshot becomes a sequence of dimension maps, which
 * are indexed by join-key value and then by snapshot name. Only values seen in every snapshot are
 * kept, and their dimensions are combined by cartesian product. Keys are namespaced by snapshot
 * name so equal keys from different snapshots don't collide.
 */
package com.daldatix.ruleengine.expressions.data

import com.daldatix.ruleengine.Scope.Scope
import com.daldatix.ruleengine.expressions.{EvaluationException, Expression}
import com.daldatix.ruleengine.{InvisibleScopeKey, Scope}
import com.daldatix.server.common.data.Snapshot.MultiDimension

import scala.collection.mutable

case class JoinSnapshotsExpression(nameToExpression: Map[String, SnapshotExpression], nameToJoinKey: Map[String, String])
  extends Expression[Set[Scope]] {

  private val numOfSnapshots: Int = nameToExpression.size
  if (numOfSnapshots < 2) throw new IllegalArgumentException(s"Must have at least 2 snapshots (given ${nameToExpression.size})")
  // Extra entries in the join-key map are allowed; only snapshots with no join key are rejected.
  if (!nameToExpression.keySet.subsetOf(nameToJoinKey.keySet)) {
    val missingJoinKey = nameToExpression.keySet.filterNot(nameToJoinKey.contains)
    throw new IllegalArgumentException(s"Missing join keys for snapshots: $missingJoinKey")
  }

  override def eval(time: Long): Set[Scope] = {
    val nameToDimensions = nameToExpression
      .mapValues(eval(_, time))

    // Indexing by key & value
    val joinMap: mutable.Map[String, mutable.Map[String, mutable.Set[Map[String, String]]]] = mutable.Map.empty
    for ((name, dimensions) <- nameToDimensions) {
      val joinKey = nameToJoinKey(name)
      for (dimension <- dimensions) {
        // Dimensions lacking the join key are skipped, so they never take part in a match.
        for (value <- dimension.get(joinKey)) {
          val nameToMatchingDimensions = joinMap.getOrElseUpdate(
            dimension(joinKey), mutable.Map.empty[String, mutable.Set[Map[String, String]]])
          val matchingDimensions = nameToMatchingDimensions.getOrElseUpdate(name, mutable.Set.empty)
          matchingDimensions.add(dimension)
        }
      }
    }

    joinMap
      .values
      .filter(_.size == numOfSnapshots)
      .flatMap(nameToDimensions => cartesianProduct(nameToDimensions))
      .toSet
  }

  override def args: Set[Expression[_]] = nameToExpression.values.toSet

  private def cartesianProduct(nameToDimensions: mutable.Map[String, mutable.Set[Map[String, String]]]): Set[Scope] = {
    // Starting from one empty scope lets the first snapshot seed the product; each further
    // snapshot multiplies the number of scopes.
    nameToDimensions.foldLeft(Set(Scope())) {
      case (scopes, tuple) =>
        val (name, dimensions) = tuple
        for {
          single: Map[String, String] <- dimensions.toSet
          scope <- scopes
        } yield scope ++ single.map { case (key, value) => InvisibleScopeKey(key, namespace = Some(name)) -> value }
    }
  }

  private def eval(expr: SnapshotExpression, time: Long): MultiDimension = expr.mostRecent.value.eval(time) match {
    // A single dimension is wrapped so both snapshot kinds are handled as sequences.
    case dimension: Map[String, String] => Seq(dimension)              // single dimension snapshot
    case dimensions: Seq[Map[String, String]] => dimensions            // multi dimension snapshot
    case other => throw new EvaluationException(s"Unknown snapshot value type: $other")
  }

}

object JoinSnapshotsExpression {
  def apply(snapshotNameToJoinKey: (String, String)*): JoinSnapshotsExpression = {
    val snapshotToJoinKey = snapshotNameToJoinKey.toMap
    JoinSnapshotsExpression(snapshotToJoinKey.keySet.map(
      (snapshotName: String) => snapshotName -> SnapshotExpression(snapshotName)).toMap, snapshotToJoinKey)
  }
}
