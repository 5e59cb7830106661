/*
 * Evaluates a ForExpression that pairs scopes with issue infos and merges every pair's infos into
 * one set. When an evidence collector is present, each info gets its scope's evidence attached.
 * The companion's headline/description/title overloads return a factory, whose iterateOver wraps a
 * SecondaryIssueInformer over a collection and attaches the factory's collector.
 */
package com.daldatix.ruleengine.expressions.core

import com.daldatix.ruleengine.{AlertItemProperties, InvisibleScopeKey}
import com.daldatix.ruleengine.Issue.IssueInfo
import com.daldatix.ruleengine.Scope.Scope
import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.ruleengine.expressions.conditions.Condition
import com.daldatix.ruleengine.utility.EvidenceCollector

case class MultiIssueInformer private[core](scopeToInfos: ForExpression[Set[IssueInfo]],
                                            evidenceCollector: Option[EvidenceCollector]) extends IssueInformer {
  override def hasSelfEvidence: Boolean = true

  /**
   * Each (scope, infos) pair is flattened in turn, and toSet collapses equal infos produced under
   * different scopes.
   */
  override def eval(time: Long): Set[IssueInfo] = scopeToInfos.eval(time).flatMap { case (scope, infos) =>
    // Evidence is taken once per scope, so all infos from that scope share it; with no collector
    // they pass through unchanged.
    evidenceCollector.map(_.fromScope(scope)) match {
      case Some(evidence) => infos.map(_.withEvidence(evidence))
      case None => infos
    }
  }.toSet

  override def args: Set[Expression[_]] = Set(scopeToInfos)
}

object MultiIssueInformer {
  def apply(headline: Expression[String], description: Expression[String], title: String, invisibleIdKeys: Set[InvisibleScopeKey] = Set()) =
    new MultiIssueInformerFactory(headline, description, title, invisibleIdKeys)
  def apply(headline: String, description: String, title: String, invisibleIdKeys: Set[InvisibleScopeKey]): MultiIssueInformerFactory =
    apply(ConstantExpression(headline), ConstantExpression(description), title, invisibleIdKeys)
  def apply(headline: String, description: String, title: String): MultiIssueInformerFactory = apply(headline, description, title, Set[InvisibleScopeKey]())

  /**
   * Nests an existing informer under a collection of scopes with no collector, so its infos gain
   * no extra evidence here.
   */
  def apply(collection: Expression[Set[Scope]], subInformer: MultiIssueInformer): MultiIssueInformer = {
    apply(ForExpression[Set[IssueInfo]](collection, subInformer), None)
  }

  /**
   * By default each factory makes one new EvidenceCollector, which every informer built by either
   * iterateOver shares.
   */
  class MultiIssueInformerFactory(
    headline: Expression[String],
    description: Expression[String],
    title: String,
    invisibleIdKeys: Set[InvisibleScopeKey],
    evidenceCollector: EvidenceCollector = new EvidenceCollector) {
    def iterateOver[A](collection: Expression[Set[A]], scopeKey: String, condition: Condition): MultiIssueInformer = {
      MultiIssueInformer(ForExpression[Set[IssueInfo], A](collection, scopeKey,
        SecondaryIssueInformer(condition, headline, description, AlertItemProperties(title, invisibleIdKeys))), Some(evidenceCollector))
    }

    def iterateOver(collection: Expression[Set[Scope]], condition: Condition): MultiIssueInformer = {
      MultiIssueInformer(ForExpression[Set[IssueInfo]](collection,
        SecondaryIssueInformer(condition, headline, description, AlertItemProperties(title, invisibleIdKeys))), Some(evidenceCollector))
    }
  }
}
