/*
 * Gathers tag sets from rule results into AlertEvidence. fromScope takes tags from time series
 * under the time-series namespace and from snapshots stored under invisible keys. fromStatusTree
 * walks a status tree recursively and merges each node's evidence with +.
 */
package com.daldatix.ruleengine.utility

import com.daldatix.ruleengine.Scope._
import com.daldatix.ruleengine.expressions.data.SelectTimeSeriesExpression
import com.daldatix.ruleengine.{InvisibleScopeKey, Issue, StatusTree, Unknown}
import com.daldatix.server.common.AlertEvidence
import com.daldatix.server.common.data.{Snapshot, TaggedTimeSeries}

class EvidenceCollector {

  def fromScope(scope: Scope): AlertEvidence = {
    val timeSeriesTagSets = scope
      .collect { case (InvisibleScopeKey(_, Some(SelectTimeSeriesExpression.TS_SCOPE_NAMESPACE)), tsData: TaggedTimeSeries[_]) => tsData.tags }

    val snapshotTagSets = scope.collect { case (_: InvisibleScopeKey, snapshot: Snapshot[_]) => snapshot.tags }

    AlertEvidence(timeSeriesTagSets.toSet, snapshotTagSets.toSet)
  }

  def fromStatusTree(statuses: StatusTree): AlertEvidence = {
    statuses.all
      .map {
        // Only issues with empty infos add their own scope's tags, while nested statuses are
        // searched for every issue.
        case Issue(scope, infos, nested) if infos.isEmpty => fromStatusTree(nested) + fromScope(scope)
        case Unknown(_, _, nested) => fromStatusTree(nested)
        case _ => AlertEvidence()
      }.fold(AlertEvidence())(_ + _)
  }
}
