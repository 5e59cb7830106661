package com.daldatix.server.rules.library.core

import com.daldatix.server.rules.{DeviceCategory, RuleCategory}
import com.daldatix.server.rules.library.templates.MultiSnapshotAllValuesExistInSnapshotTemplateRule
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

/**
 * The syslog servers a device sends its logs to must include every server configured in the rule's
 * required items parameter.
 */
case class SyslogServersInUseComplianceCheckRule() extends MultiSnapshotAllValuesExistInSnapshotTemplateRule(
  ruleName = "cross_vendor_syslog_servers_in_use_compliance_check",
  ruleFriendlyName = "Syslog servers not in use",
  ruleDescription = "daldatix will trigger an issue if a device does not send its logs to all the required syslog servers.",
  severity = AlertSeverity.WARN,
  metricName = "syslog-servers",
  snapshotItemKey = "ipaddress",
  requiredItemsParameterName = "Required Syslog Servers",
  requiredItemsParameterDescription = "The syslog servers (one per line) every device should send its logs to.",
  alertDescription = "Some of the required syslog servers are not in use on this device.",
  baseRemediationText = "Configure the missing syslog servers on the device.",
  ruleCategories = Set(RuleCategory.OrganizationStandards),
  deviceCategory = DeviceCategory.ComplianceCheck)()
