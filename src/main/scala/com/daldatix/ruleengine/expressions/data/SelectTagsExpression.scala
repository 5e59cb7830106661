/*
 * Queries the tag store for the requested and optional keys under a condition, turning each
 * returned tag map into a Scope and raising EvaluationException when the query fails.
 */
package com.daldatix.ruleengine.expressions.data

import com.daldatix.ruleengine.Scope._
import com.daldatix.ruleengine.expressions.{EvaluationException, NoArgsExpression}
import com.daldatix.ruleengine.{InvisibleScopeKey, VisibleScopeKey}
import com.daldatix.server.common.data.TagsStoreDao
import com.daldatix.server.common.data.conditions.TagsStoreCondition

case class SelectTagsExpression(dao: TagsStoreDao, keys: Set[String], condition: TagsStoreCondition, optionalKeys: Set[String] = Set())
  extends SelectExpression[Scope]
    with NoArgsExpression[Set[Scope]] {

  override protected def evalWithCondition(time: Long, scopeCondition: Option[TagsStoreCondition]): Set[Scope] = {

    dao.selectTags(
      keys,
      scopeCondition.map(_ &* condition).getOrElse(condition),
      optionalKeys
    ) match {
      case Right(tags) => tags.map(toScope)
      case Left(failure) =>
        throw new EvaluationException(s"Failed to query tags; keys=$keys, condition=$condition, optionalKeys=$optionalKeys", failure)
    }
  }

  // Requested keys become visible scope keys, optional keys become invisible ones
  private def toScope(tags: Map[String, String]): Scope = {
    // Tags under neither key set are dropped; a key in both sets yields both a visible and an
    // invisible entry.
    tags.collect { case (key, value) if keys.contains(key) => VisibleScopeKey(key) -> value } ++
    tags.collect { case (key, value) if optionalKeys.contains(key) => InvisibleScopeKey(key) -> value }
  }
}
