/*
 * Raises one issue per core dump file on a device whose core dump list has just changed. Devices
 * are selected by their device key tag, and each one's "core-dumps" snapshots are checked by an
 * inner status tree. That tree fires only when the most recent snapshot value is non-empty and
 * differs from the middle one. Otherwise an unchanged list would re-alert on every evaluation. The
 * informer then iterates over the snapshot dimension, using each entry's creation time as the
 * headline and its path as the detail. The root adds a rule-level headline, a fixed explanation
 * and remediation text chosen by vendor.
 */
package com.daldatix.server.rules.library.crossvendor

import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneOffset, ZonedDateTime}

import com.daldatix.ruleengine.Scope.ScopeValueHelper
import com.daldatix.ruleengine.expressions.OptionalExpressionHelper
import com.daldatix.ruleengine.expressions.conditions.{And, True}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, MultiIssueInformer, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data._
import com.daldatix.ruleengine.expressions.scope.ScopableExpression
import com.daldatix.ruleengine.expressions.utility.IsEmptyExpression.IsEmptyExpressionHelper
import com.daldatix.ruleengine.{InvisibleScopeKey, ScopeKey}
import com.daldatix.server.rules.RemediationStepCondition._
import com.daldatix.server.rules.{DeviceCategory, DeviceKey, RuleCategory, RuleContext, RuleMetadata}
import com.daldatix.server.rules.library._
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

case class CrossVendorCoreDumpCreatedRule() extends PerDeviceRule with RuleHelper {
  override val metadata = RuleMetadata
    .builder("cross_vendor_core_dump_created", "Core dump files found", "A core dump is created when a process crashes. Daldatix will alert when a core dump file is created.", AlertSeverity.ERROR, Set(RuleCategory.HealthChecks), DeviceCategory.AllDevices)
    .build()

  override def expressionTree(context: RuleContext) = {
    // The current value uses value, while the earlier one below uses optionValue. Both read the
    // same "core-dumps" snapshot series, so the comparison is between two points of one series.
    val currentValue = SnapshotExpression("core-dumps").asMulti().mostRecent.value
    val previousValue = SnapshotExpression("core-dumps").asMulti().middle.optionValue

    // Headline of each issue: the creation time of the core dump, in UTC
    val headline = new ScopableExpression[String] {
      override def evalWithScope(time: Long, scope: Map[ScopeKey, Any]): String = {
        // The invisible "created" key exists only because the informer below lists it among its
        // scope keys. If it is missing, .get throws. The string must parse as a Long of epoch
        // seconds, or toLong throws NumberFormatException.
        val created = scope.getInvisible("created", Some("core-dumps")).get.asInstanceOf[String].toLong
        // The seconds are read as UTC, whatever the server's zone. For example, "0" becomes
        // 1970-01-01T00:00Z.
        val createdInUTC = ZonedDateTime.ofInstant(Instant.ofEpochSecond(created), ZoneOffset.UTC)

        // The pattern is day first with a 24-hour clock. For example, 0 renders as "01/01/1970
        // 00:00:00 UTC".
        DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").format(createdInUTC) + " UTC"
      }

      // The set is empty because the headline reads only from scope and depends on no child
      // expressions.
      override def args = Set()
    }

    // The inner tree has withoutInfo and asCondition applied. It therefore acts only as the outer
    // tree's condition, and the outer tree's withRootInfo supplies the issue text. In the
    // informer, iterateOver with True visits every entry of the "core-dumps" dimension and filters
    // none. Its key set exposes "created" and "path" for the headline and the path format string.
    // The first remediation string is the general text, and the vendor-keyed strings after it give
    // vendor-specific steps.
    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), com.daldatix.server.common.data.conditions.True),
      StatusTreeExpression(
        SelectSnapshotsExpression(context.snapshotsDao, Set("core-dumps")).multi(),
        new And(
          currentValue.nonEmpty,
          previousValue isNot currentValue),
        Set(
          MultiIssueInformer(
            headline,
            scopableStringFormatExpression("${scope(\"core-dumps:path\")}"),
            "Core dump files",
            Set(InvisibleScopeKey("created", Some("core-dumps")), InvisibleScopeKey("path", Some("core-dumps")))
          ).iterateOver(IterateSnapshotDimensionExpression("core-dumps"), True))
      )(logger).withoutInfo().asCondition()
    )(logger)
      .withRootInfo(
        getHeadline(),
        new ConstantExpression("A core dump file has been created. This happens when a process crashes, and the core dump can contain information on why this happened. This usually means that there is an issue that should be investigated."),
        ConditionalRemediationSteps(
          "The list of core dumps is retrieved by logging into the shell over SSH and retrieving the details of files found in /var/log/dump/usermode/, /var/tmp/*core* or /var/crash. Investigate the core dump files. If the issue is not clear, open up a case with vendor support and send them the file.",
          VENDOR_F5 -> """|Login to your device with SSH and run "ls /var/core". Investigate the core dump files.
             |If the cause of the issue is not clear, open up a case with F5 and follow the instructions on this page in order to provide them with the information needed:
             |<a target="_blank" href="https://support.f5.com/csp/article/K10062">Article: K10062 on AskF5</a>.""".stripMargin,
          VENDOR_JUNIPER ->
            """|1. Run "show system core-dumps" command to locate system core files. The core dump files usually are located in "/var/log/dump/usermode/", "/var/tmp/*core*" or "/var/crash" directories.
             |2. Check for core-dumps that were created at to the time of failover.
             |3. If there is a core-dump created at the time of failover, consider uploading the file to the Juniper Networks Technical Assistance Center (JTAC) FTP server for further analysis and opening a case with the JTAC.
             |4. Review the following articles on Juniper TechLibrary for more information: <a target="_blank" href="https://kb.juniper.net/InfoCenter/index?page=content&id=KB18867">Syslog message: Core dumped</a>
             |<a target="_blank" href="https://kb.juniper.net/InfoCenter/index?page=content&id=KB26963">How to get a core-dump off the router and to the Juniper FTP server</a>""".stripMargin
        )
      )
  }
}
