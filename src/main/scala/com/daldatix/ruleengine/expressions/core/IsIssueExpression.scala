package com.daldatix.ruleengine.expressions.core

import com.daldatix.ruleengine.Scope.Scope
import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.ruleengine.expressions.conditions.True
import com.daldatix.ruleengine.expressions.scope.ScopableExpression
import com.daldatix.ruleengine.utility.{EvidenceCollector, ExpressionTreeParser, ForTreeParser}
import com.daldatix.ruleengine.{AlertItemProperties, InvisibleScopeKey, _}
import com.daldatix.server.common.AlertEvidence
import com.typesafe.scalalogging.Logger

import scala.util.control.NonFatal

object IsIssueExpression {
  def apply(
    condition: Expression[Option[Boolean]],
    multiInformers: Set[MultiIssueInformer] = Set(),
    parser: ForTreeParser = new ForTreeParser(new ExpressionTreeParser()),
    evidenceCollector: EvidenceCollector = new EvidenceCollector)(implicit logger: Logger) =
    new IsIssueExpressionFactory(condition, multiInformers, parser, evidenceCollector)

  class IsIssueExpressionFactory(
    condition: Expression[Option[Boolean]],
    multiInformers: Set[MultiIssueInformer],
    parser: ForTreeParser,
    evidenceCollector: EvidenceCollector)(implicit logger: Logger) {
    /**
     * Only the multi informers remain; if there are none, an issue status has no infos.
     */
    def withoutInfo(): IsIssueExpression = create(alertItemProperties = None)

    def withRootInfo(
      headline: String,
      description: String,
      remediationInfo: String): IsIssueExpression =
      withRootInfo(ConstantExpression(headline), ConstantExpression(description), ConstantExpression(remediationInfo))

    def withRootInfo(
      headline: Expression[String],
      description: Expression[String],
      remediationInfo: Expression[String]): IsIssueExpression = {
      val rootInformer = new IssueInformer {
        // Because this is false, the empty AlertEvidence below is replaced by the evidence the
        // issue expression collects.
        override val hasSelfEvidence: Boolean = false
        override def eval(time: Long): Set[Issue.IssueInfo] = {
          val info = Issue.RootIssueInfo(headline.eval(time), description.eval(time), new AlertEvidence(), remediationInfo.eval(time))
          Set(info)
        }
        override def args: Set[Expression[_]] = Set(headline, description, remediationInfo)
      }

      // Root info sets no alert item properties, so an OK status from this expression carries
      // None.
      create(alertItemProperties = None, additionalInformers = rootInformer)
    }

    def withSecondaryInfo(
      headline: String,
      description: String,
      title: String): IsIssueExpression =
      withSecondaryInfo(headline, description, title, Set[InvisibleScopeKey]())

    def withSecondaryInfo(
      headline: String,
      description: String,
      title: String,
      invisibleIdKeys: Set[InvisibleScopeKey]): IsIssueExpression =
      withSecondaryInfo(ConstantExpression(headline), ConstantExpression(description), title, invisibleIdKeys)

    def withSecondaryInfo(
      headline: Expression[String],
      description: Expression[String],
      title: String,
      invisibleIdKeys: Set[InvisibleScopeKey] = Set()): IsIssueExpression = {
      val alertItemProperties = AlertItemProperties(title, invisibleIdKeys)
      // The secondary informer's own condition is always true, so it informs whenever the outer
      // condition reports an issue.
      create(Some(alertItemProperties), new SecondaryIssueInformer(
        condition = True,
        headline = headline,
        description = description,
        alertItemProperties = alertItemProperties))
    }

    private def create(
      alertItemProperties: Option[AlertItemProperties],
      additionalInformers: IssueInformer*): IsIssueExpression = {
      // Informers are merged into a set, so one equal to an existing multi informer is kept only
      // once.
      new IsIssueExpression(condition, multiInformers ++ additionalInformers.toSet, alertItemProperties, parser, evidenceCollector)
    }
  }
}

/**
  * Helps create an issue if a given condition evaluates to true.
  *
  * For example:
  * {{{
  *   IsIssueExpression(SomeCondition())
  *     .withRootInfo(
  *       "Some headline",
  *       "Some description",
  *       "Some remediation info")
  * }}}
  *
  * @param condition          The condition to check
  * @param informers          The informers used to construct the issue if the condition is true
  * @param alertItemProperties The properties of the alert item, attached to the OK status when the condition is false
  * @param parser             A utility class used to allow parsing of the expression tree
  */
class IsIssueExpression private(
  condition: Expression[Option[Boolean]],
  informers: Set[IssueInformer],
  alertItemProperties: Option[AlertItemProperties],
  parser: ForTreeParser,
  evidenceCollector: EvidenceCollector)(implicit logger: Logger) extends ScopableExpression[Status] {

  private val nestedTrees = parser.nestedTreeExpressions(condition)

  /**
    * The args to this expression
    */
  override def args = Set(condition) ++ informers

  override protected def evalWithScope(time: Long, scope: Scope): Status = {
    try {
      // find status
      val evaluation = condition.eval(time)
      // This must run after the condition is evaluated so each peek reflects this evaluation. A
      // nested tree with nothing to peek adds an empty StatusTree.
      val nested = nestedTrees.foldLeft[StatusTree](StatusTree())((eval, sub) => eval ++ sub.peek().getOrElse(StatusTree()))
      evaluation match {
        case None =>
          // create unknown status
          Unknown(scope, None, nested)
        // Only an explicit false gives OK; None is Unknown, and true falls through to an issue.
        case Some(status) if !status =>
          // create ok status
          OK(scope, alertItemProperties, nested)
        case _ =>
          // create issue status
          val allInfos = collectInfos(time, scope, nested)
          Issue(scope, allInfos, nested)
      }
    } catch {
      // Any non-fatal failure in the condition, the nested trees or the informers gives Unknown
      // with the exception and no nested tree. Fatal errors still propagate.
      case NonFatal(e) => {
        logger.error(s"Exception was thrown in for expression. Scope: $scope", e)
        Unknown(scope, Some(e))
      }
    }

  }

  private def collectInfos(time: Long, scope: Scope, nested: StatusTree): Set[Issue.IssueInfo] = {
    // Evidence is gathered only when some informer could use it. With no informers the flatMap
    // yields no infos anyway.
    val evidence = if (informers.nonEmpty) evidenceCollector.fromScope(scope) + evidenceCollector.fromStatusTree(nested) else new AlertEvidence()
    informers.flatMap(informer => {
      val infos = informer.eval(time)
      // Informers without their own evidence get the scope and nested-tree evidence attached.
      // Self-evidencing informers keep theirs untouched.
      if (!informer.hasSelfEvidence) {
        infos.map(_.withEvidence(evidence))
      } else {
        infos
      }
    })
  }
}

trait IssueInformer extends Expression[Set[Issue.IssueInfo]] {
  /**
    * states if the informer adds its own evidence or not. If not, then the is issue expression will add evidence to the info.
    */
  def hasSelfEvidence: Boolean
}
