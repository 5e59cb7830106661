/*
 * Describes a scope as a secondary issue when a condition holds. When the condition evaluates to
 * Some(true) at the given time, it returns one SecondaryIssueInfo built from the evaluated
 * headline and description, an empty AlertEvidence and the fixed alert item properties. Otherwise
 * it returns an empty set.
 */
package com.daldatix.ruleengine.expressions.core

import com.daldatix.ruleengine.{AlertItemProperties, Issue}
import com.daldatix.ruleengine.Issue.IssueInfo
import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.ruleengine.expressions.conditions.Condition
import com.daldatix.ruleengine.expressions.scope.ScopableExpression
import com.daldatix.ruleengine.Scope.Scope
import com.daldatix.server.common.AlertEvidence

private[core] case class SecondaryIssueInformer(condition: Condition, headline: Expression[String], description: Expression[String], alertItemProperties: AlertItemProperties) extends ScopableExpression[Set[IssueInfo]] with IssueInformer {
  // Secondary informers carry no self evidence
  override val hasSelfEvidence: Boolean = false

  override protected def evalWithScope(time: Long, scope: Scope): Set[IssueInfo] = {
    return condition.eval(time) match {
      case Some(true) => Set(Issue.SecondaryIssueInfo(scope, headline.eval(time), description.eval(time), AlertEvidence(), alertItemProperties))
      // Both None and Some(false) land here, so an undecided condition reports no issue.
      case _ => Set()
    }
  }

  override def args: Set[Expression[_]] = Set(condition, headline, description)
}
