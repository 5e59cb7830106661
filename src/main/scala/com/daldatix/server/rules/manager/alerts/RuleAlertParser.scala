/*
 * Turns a rule-engine status tree and its rule metadata into a RuleAlert, or into a Left with the
 * reason it failed. parse makes two walks over the tree: one collects issue infos and the other
 * collects OK nodes. It then runs device ID, duplicate check, root info, alert items and resolved
 * items in order in an Either for-comprehension, which stops at the first Left. Keys for alert
 * items are built with the injected key generator and are passed on to the resolved-item step. Any
 * failure reason is wrapped with the rule name, configuration and root scope.
 */
package com.daldatix.server.rules.manager.alerts

import com.daldatix.ruleengine.Issue.{ IssueInfo, RootIssueInfo, SecondaryIssueInfo }
import com.daldatix.ruleengine._
import com.daldatix.ruleengine.Scope._
import com.daldatix.server.common.AlertEvidence
import com.daldatix.server.rules.RuleMetadata
import com.daldatix.server.rules.manager.alerts.entities._
import com.daldatix.utils.common.EitherHelper

class RuleAlertParser(statusKeyGenerator: StatusAlertItemKeyGenerator = new StatusAlertItemKeyGenerator(new AlertItemKeyGenerator)) {

  def parse(status: Status, metadata: RuleMetadata): Either[String, RuleAlert] = {
    // A missing configuration throws here instead of becoming a Left, so the message wrapping at
    // the end of parse never sees it.
    val configuration = status.scope.getConfiguration.getOrElse(throw new IllegalStateException(s"Rule scope must contain configuration set, Scope:= '${status.scope}"))
    val metadataConfiguration = metadata.configured(configuration)
    val issueInfos = collectIssueInfos(status)

    val parsedAlert = {
      for {
        deviceId <- parseDeviceId(status.scope).right
        _ <- validateNoDuplicates(issueInfos).right
        rootInfo <- parseRootInfo(status, issueInfos).right
        alertItems <- toAlertItems(issueInfos).right
        // Alert items are reduced to title -> key sets so that an OK item whose title and key are
        // still reported as an issue is left out of resolvedItems.
        resolvedItems <- toResolvedItems(collectOks(status), alertItems.mapValues(_.map(_.key))).right
      } yield RuleAlert(
        deviceId = deviceId,
        configurationSetId = configuration.id,
        ruleUniqueName = metadata.name,
        severity = metadataConfiguration.severity.value,
        headline = rootInfo.map(_.headline),
        subHeadline = None,
        description = rootInfo.map(_.description),
        remediationInfo = rootInfo.map(_.remediationInfo),
        alertItems = alertItems,
        resolvedItems = resolvedItems,
        evidence = rootInfo.map(_.evidence).getOrElse(AlertEvidence()),
        customInstructions = configuration.customInstructions)
    }

    parsedAlert.left.map(reason => s"Failed to parse alert of rule '${metadata.name}' with configuration $configuration. Root scope: ${status.scope}. Reason: $reason")
  }

  /**
   * Infos of this node come first, then those of nested nodes depth-first; children of an OK node
   * are never visited, so issues below an OK are ignored.
   */
  private def collectIssueInfos(status: Status): Seq[IssueInfo] = {
    val thisInfos = status match {
      case issue: Issue => issue.infos.toSeq
      case _ => Nil
    }
    val nested = status match {
      case ok: OK => Nil
      case _ => status.nested.all.toSeq
    }
    thisInfos ++ nested.flatMap(collectIssueInfos)
  }

  // Secondary infos sharing a title must not share an item key
  private def validateNoDuplicates(infos: Seq[IssueInfo]): Either[String, Unit] = {
    // Only secondary infos are checked: they are grouped by title, then within each title by the
    // generated key.
    val titleToInfos = infos.collect { case info: SecondaryIssueInfo => info }.groupBy(_.alertItemProperties.title)
    val eithers = titleToInfos.flatMap {
      case (title, secondaryInfos) => secondaryInfos.groupBy(info => statusKeyGenerator.generateKey(info.scope, info.alertItemProperties.invisibleIdKeys)).collect {
        case (infoKey, duplicates) if duplicates.size > 1 => Left(s"Found duplicated alert items. Title: '$title'. Key: '$infoKey'. Duplicates: $duplicates")
      }
    }
    // Only one duplicate group is reported; when there are several, which one comes first follows
    // map iteration order.
    eithers.headOption.getOrElse(Right(()))
  }

  private def parseRootInfo(status: Status, issueInfos: Seq[IssueInfo]): Either[String, Option[RootIssueInfo]] = {
    status match {
      // An Issue must carry exactly one root info, while Unknown yields no root, leaving headline,
      // description and remediation as None and evidence as an empty AlertEvidence; OK and any
      // other status fail.
      case _: Issue => extractRootInfo(issueInfos).right.map(Some(_))
      case _: Unknown => Right(None)
      case _ => Left(s"Can't parse alert from status: $status")
    }
  }

  private def extractRootInfo(infos: Seq[IssueInfo]): Either[String, RootIssueInfo] = {
    val roots = infos.collect { case info: RootIssueInfo => info }
    roots.headOption match {
      // The count is checked before the headline, so two roots fail even when the first one is
      // well formed.
      case Some(root) if roots.size > 1 => Left("More than one root info was found")
      case Some(root) if root.headline == null => Left("Root info has a null headline")
      case Some(root) => Right(root)
      case None => Left("No root info was found")
    }
  }

  private def toAlertItems(infos: Seq[IssueInfo]): Either[String, EvaluatedAlert.IssueItems] = {
    val eithers = infos.collect {
      case SecondaryIssueInfo(scope, headline, description, evidence, alertItemProperties: AlertItemProperties) =>
        val AlertItemProperties(title, invisibleIdKeys) = alertItemProperties
        statusKeyGenerator.generateKey(scope, invisibleIdKeys).right.map {
          key => title -> EvaluatedAlert.IssueItem(key, headline, description, evidence)
        }
    }
    EitherHelper.reduce(eithers).right.map {
      // Items are collected into a Set per title, so equal items under one title collapse into
      // one.
      _.groupBy { case (title, _) => title }.mapValues(_.map { case (_, item) => item }.toSet)
    }
  }

  /**
   * Unlike collectIssueInfos, this descends below OK nodes too, so nested OKs are collected at any
   * depth.
   */
  private def collectOks(status: Status): Seq[OK] = {
    val thisOks = status match {
      case ok: OK => ok :: Nil
      case _ => Nil
    }
    thisOks ++ status.nested.all.flatMap(collectOks)
  }

  private def toResolvedItems(oks: Seq[OK], titleToIgnoredKeys: Map[String, Set[String]]): Either[String, EvaluatedAlert.ResolvedItems] = {
    case class ResolvedItem(title: String, key: String)

    val eithers = oks.map {
      // Only OKs carrying alert item properties count. For example, key k1 under title Ports is
      // dropped if Ports already has an issue item with k1, but kept if k1 appears only under
      // another title.
      case OK(scope, Some(AlertItemProperties(title, invisibleIdKeys)), _) =>
        statusKeyGenerator.generateKey(scope, invisibleIdKeys).right.map {
          key => titleToIgnoredKeys.get(title) match {
            case Some(ignoredKeys) if ignoredKeys.contains(key) => Seq()
            case _ => Seq(ResolvedItem(title, key))
          }
        }
      // OKs without alert item properties yield an empty Seq rather than a Left, so they never
      // fail the parse.
      case _ => Right(Seq())
    }
    EitherHelper.reduce(eithers).right.map {
      _.flatten.groupBy(_.title).mapValues(_.map(_.key).toSet)
    }
  }

  /**
   * A scope without a device ID gives a Left, which fails the alert before any other check runs.
   */
  private def parseDeviceId(scope: Scope): Either[String, String] = scope.getDeviceId.toRight(s"Can't find device ID in scope: $scope")
}
