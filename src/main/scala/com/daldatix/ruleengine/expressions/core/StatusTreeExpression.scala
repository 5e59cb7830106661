/*
 * Builds a StatusTree by running an issue check over every scope in a collection, and can turn
 * that tree into a condition. The companion's factory holds the collection, condition and multi
 * informers. Each with-method picks how issues are described (no info, root info or secondary
 * info) through the matching IsIssueExpression builder. The result is wrapped in a ForExpression
 * over the collection.
 */
package com.daldatix.ruleengine.expressions.core

import com.daldatix.ruleengine.expressions._
import com.daldatix.ruleengine.expressions.conditions.{Condition, StatusTreeCondition}
import com.daldatix.ruleengine.Scope.Scope
import com.daldatix.ruleengine.{Status, StatusTree}
import com.typesafe.scalalogging.Logger

import com.daldatix.ruleengine.InvisibleScopeKey

case class StatusTreeExpression(statusesEvaluator: ForExpression[Status]) extends Expression[StatusTree] {
  /**
   * Only the values of the evaluated result are passed, as varargs, so the scope keys are not part
   * of the tree.
   */
  override def eval(time: Long): StatusTree = StatusTree(statusesEvaluator.eval(time).values.toSeq: _*)

  override def args: Set[Expression[_]] = Set(statusesEvaluator)

  /**
   * Every asCondition overload wraps this expression with withLazy before handing it to
   * StatusTreeCondition. They differ only in whether they forward a minimum issue count and an
   * unknown resolution.
   */
  def asCondition(): StatusTreeCondition = StatusTreeCondition(
    this.withLazy
  )

  def asCondition(minimumIssueCount: Int): StatusTreeCondition = StatusTreeCondition(
    this.withLazy,
    minimumIssueCount
  )

  def asCondition(minimumIssueCount: Int, unknownResolution: Option[Boolean]): StatusTreeCondition = StatusTreeCondition(
    this.withLazy,
    minimumIssueCount,
    unknownResolution
  )

  def asCondition(minimumIssueCount: Expression[Int]): StatusTreeCondition = StatusTreeCondition(
    this.withLazy,
    minimumIssueCount
  )
}

object StatusTreeExpression {
  def apply(collection: Expression[Set[Scope]], condition: Condition, multiInformers: Set[MultiIssueInformer] = Set())(implicit logger: Logger) = new StatusTreeExpressionFactory(collection, condition, multiInformers)(logger = logger)

  class StatusTreeExpressionFactory(collection: Expression[Set[Scope]], condition: Condition, multiInformers: Set[MultiIssueInformer])(implicit logger: Logger) {
    /**
     * This is built once per factory, so all three with-methods share the same condition and multi
     * informers.
     */
    private val isIssueFactory = IsIssueExpression(condition, multiInformers)(logger = logger)

    def withoutInfo() = create(isIssueFactory.withoutInfo())

    def withRootInfo(headline: Expression[String], description: Expression[String], remediationInfo: Expression[String]) =
      create(isIssueFactory.withRootInfo(headline = headline, description = description, remediationInfo = remediationInfo))

    def withSecondaryInfo(headline: Expression[String], description: Expression[String], title: String, invisibleIdKeys: Set[InvisibleScopeKey] = Set()) =
      create(isIssueFactory.withSecondaryInfo(headline = headline, description = description, title = title, invisibleIdKeys = invisibleIdKeys))

    private def create(isIssue: IsIssueExpression) = StatusTreeExpression(ForExpression(collection, isIssue))
  }
}
