/*
 * Models a rule's outcome as one of three statuses, OK, Issue or Unknown. Each status is tied to a
 * scope and carries a nested StatusTree of child statuses, so results form a tree. Issues hold
 * IssueInfo entries with a headline, a description and evidence, while OK statuses and secondary
 * issue infos can also carry alert item properties. StatusTree keeps each status kind in its own
 * immutable set, so its operators return rebuilt trees and equal case-class values collapse into
 * one entry.
 */
package com.daldatix.ruleengine

import com.daldatix.ruleengine.Scope.Scope
import com.daldatix.server.common.AlertEvidence
import com.daldatix.ruleengine.Issue._

/**
  * Represents some status for a rule.
  */
sealed trait Status {
  def scope: Scope
  def nested: StatusTree
}

case class AlertItemProperties(title: String, invisibleIdKeys: Set[InvisibleScopeKey] = Set())

/**
  * Status represents that everything is fine.
  */
case class OK(scope: Scope, alertItemProperties: Option[AlertItemProperties], nested: StatusTree) extends Status
object OK {
  /**
   * Delegates to the two-argument overload with an empty tree, which leaves the alert item
   * properties as None.
   */
  def apply(scope: Scope): OK = apply(scope, StatusTree())
  def apply(scope: Scope, nested: StatusTree): OK = new OK(scope, None, nested)
  /**
   * Only this overload attaches AlertItemProperties, built from title and invisibleIdKeys.
   */
  def apply(
      scope: Scope,
      title: String,
      invisibleIdKeys: Set[InvisibleScopeKey] = Set(),
      nested: StatusTree = StatusTree()): OK =
    new OK(scope, Some(AlertItemProperties(title, invisibleIdKeys)), nested)
}

/**
  * Status represents that something is wrong in the monitored device and
  * requires administrative attention.
  */
case class Issue(scope: Scope, infos: Set[IssueInfo] = Set(), nested: StatusTree = StatusTree()) extends Status

object Issue {
  object Severity extends Enumeration {
    type Severity = Value
    /**
     * Enumeration ids follow declaration order, so CRITICAL is 0 and INFO is 3.
     */
    val CRITICAL, ERROR, WARNING, INFO = Value
  }

  /**
    * Provides information about an issue.
    */
  sealed trait IssueInfo {
    def headline: String
    def description: String
    def evidence: AlertEvidence
    def withEvidence(evidence: AlertEvidence): IssueInfo
  }

  case class RootIssueInfo(headline: String, description: String, evidence: AlertEvidence, remediationInfo: String)
    extends IssueInfo {
    /**
     * Returns a copy with only the evidence replaced, and the receiver is left unchanged.
     */
    override def withEvidence(evidence: AlertEvidence): IssueInfo = copy(evidence = evidence)
  }

  case class SecondaryIssueInfo(scope: Scope, headline: String, description: String, evidence: AlertEvidence, alertItemProperties: AlertItemProperties) extends IssueInfo {
    override def withEvidence(evidence: AlertEvidence): IssueInfo = copy(evidence = evidence)
  }
  object SecondaryIssueInfo {
    /**
     * Wraps title and invisibleIdKeys into AlertItemProperties, the same way OK's titled overload
     * does.
     */
    def apply(scope: Scope, headline: String, description: String, evidence: AlertEvidence, title: String, invisibleIdKeys: Set[InvisibleScopeKey] = Set()) = new SecondaryIssueInfo(scope, headline, description, evidence, AlertItemProperties(title, invisibleIdKeys))
  }
}

/**
  * Status represents that the status of the rule engine is unknown.
  */
case class Unknown(scope: Scope, cause: Option[Throwable] = None, nested: StatusTree = StatusTree()) extends Status

/**
  * Represents a tree-set of [[Status]].
  */
case class StatusTree(oks: Set[OK], issues: Set[Issue], unknowns: Set[Unknown]) {
  /**
   * The three sets hold distinct types, so no status is counted twice. For example, 2 oks, 1 issue
   * and 0 unknowns give 3.
   */
  def size: Int = oks.size + issues.size + unknowns.size

  def isEmpty = size == 0

  /**
   * Looks only in the set that matches the element's runtime type and uses case-class equality, so
   * scope, infos and nested must all be equal.
   */
  def contains(elem: Status): Boolean = elem match {
    case ok: OK => oks.contains(ok)
    case issue: Issue => issues.contains(issue)
    case unknown: Unknown => unknowns.contains(unknown)
    case _ => false
  }

  def ++(that: StatusTree) = {
    StatusTree(
      oks ++ that.oks,
      issues ++ that.issues,
      unknowns ++ that.unknowns
    )
  }

  def --(that: StatusTree) = StatusTree(
    oks -- that.oks,
    issues -- that.issues,
    unknowns -- that.unknowns)

  def +(elem: Status): StatusTree =
    // Adding an element that is already present returns this same instance, not a copy.
    if (contains(elem)) this
    else elem match {
      case ok: OK => copy(oks = oks + ok)
      case issue: Issue => copy(issues = issues + issue)
      case unknown: Unknown => copy(unknowns = unknowns + unknown)
      case _ => this
    }

  def -(elem: Status): StatusTree = elem match {
    case ok: OK => copy(oks = oks - ok)
    case issue: Issue => copy(issues = issues - issue)
    case unknown: Unknown => copy(unknowns = unknowns - unknown)
    case _ => this
  }

  /**
   * Starting from an empty Set[Status] widens the element type, so the three typed sets can be
   * merged into one.
   */
  def all: Set[Status] = Set[Status]() ++ oks ++ issues ++ unknowns
}

object StatusTree {
  def apply(): StatusTree = new StatusTree(Set(), Set(), Set())

  /**
   * Splits the arguments by type, and duplicates collapse in toSet. A call with no arguments
   * resolves to the empty overload above.
   */
  def apply(statuses: Status*): StatusTree = {
    val oks = statuses collect { case ok: OK => ok }
    val issues = statuses collect { case issue: Issue => issue }
    val unknowns = statuses collect { case unknown: Unknown => unknown }

    new StatusTree(oks.toSet, issues.toSet, unknowns.toSet)
  }
}
