/*
 * Turns one rule evaluation status for a device into a readable multi-line report. The report
 * starts with a header naming the device id and stops there for OK. For Issue and Unknown, the
 * status and the rule's metadata go through RuleAlertParser, and the resulting alert is rendered
 * in three sections: the main text fields, the alert items grouped by title, and the resolved
 * items grouped by title. The sections are joined and each line is tab-indented under an "Alert"
 * banner.
 */
package com.daldatix.server.rules.rulerunner

import com.daldatix.ruleengine.{Issue, OK, Status, Unknown}
import com.daldatix.ruleengine.Scope.ScopeValueHelper
import com.daldatix.server.rules.Rule
import com.daldatix.server.rules.manager.alerts.RuleAlertParser
import com.daldatix.server.rules.manager.alerts.entities.RuleAlert

class RuleStatusPrinter(alertParser: RuleAlertParser = new RuleAlertParser) {

  def print(status: Status, rule: Rule): String = {

    var message = ""

    // Calling get here throws if the status scope carries no device id.
    val deviceId = status.scope.getDeviceId.get
    message += s"Evaluation of device '$deviceId': "

    // Only OK, Issue and Unknown are matched, so any other Status value raises a MatchError.
    status match {
      case _: OK => message += "No issue."
      case issue if issue.isInstanceOf[Issue] =>
        message += "Issue.\n"
        message += alertMessage(issue, rule)
      case unknown if unknown.isInstanceOf[Unknown] =>
        message += "Unknown status.\n"
        message += alertMessage(unknown, rule)
    }

    message
  }

  private def alertMessage(status: Status, rule: Rule): String = {

    alertParser.parse(status, rule.metadata) match {
      case Right(alert) =>
        val mainDescription = generateMainDescription(alert)
        val alertItems = generateAlertItems(alert)
        val resolvedItems = generateResolvedItems(alert)

        // The three sections are split into lines and each line gets one leading tab, for example
        // "Items:" becomes "\tItems:".
        val content = Seq(mainDescription, alertItems, resolvedItems).mkString("\n").linesIterator.map { "\t" + _ }.mkString("\n")

        s"""Alert
           |=====
           |$content
        """.stripMargin
      // A parse failure is reported inside the returned text rather than thrown.
      case Left(error) => s"Failed to parse alert. Reason: $error"
    }

  }

  private def generateMainDescription(alert: RuleAlert) = {
    // Absent optional fields are printed as empty text after their label.
    def valueOrNone(value: Option[String]) = value.getOrElse("")

    s"""Headline: ${valueOrNone(alert.headline)}
       |Sub-headline: ${valueOrNone(alert.subHeadline)}
       |Description: ${valueOrNone(alert.description)}
       |Remediation: ${valueOrNone(alert.remediationInfo)}
       |Custom instructions: ${valueOrNone(alert.customInstructions)}
        """.stripMargin
  }

  private def generateAlertItems(alert: RuleAlert): String = {

    // Groups are sorted by title so output order does not depend on map iteration order.
    val messages = alert.alertItems.toSeq.sortBy(_._1).map {
      case (title, items) =>

        // Each item contributes the lines "-", "  Key: …", "  Header: …" and "  Description: …".
        // These are joined after the title with "\n\t\t", so title "A" with key k gives
        // "\tA:\n\t\t-\n\t\t  Key: k" followed by the other lines.
        val itemsMessages = items.toSeq.flatMap {
          item =>
            val key = item.key
            val header = item.header
            val description = item.description
            s"""-
               |  Key: $key
               |  Header: $header
               |  Description: $description
              """.stripMargin.linesIterator
        }

        (s"\t$title:" +: itemsMessages).mkString("\n\t\t")
    }

    ("Items:" +: messages).mkString("\n")
  }

  private def generateResolvedItems(alert: RuleAlert): String = {

    val messages = alert.resolvedItems.toSeq.sortBy(_._1).map {
      case (title, items) =>

        // Resolved items are plain keys, so each yields only a "-" line and a "Key:" line.
        val itemsMessages = items.toSeq.flatMap {
          key =>
            s"""-
                                                            |  Key: $key
              """.stripMargin.linesIterator
        }

        (s"\t$title:" +: itemsMessages).mkString("\n\t\t")
    }

    ("Resolved items:" +: messages).mkString("\n")
  }
}
