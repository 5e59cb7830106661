package com.daldatix.server.rules.library.crossvendor

import com.daldatix.server.rules.{DeviceCategory, RuleCategory}
import com.daldatix.server.rules.library.templates.MultiSnapshotAllValuesExistInSnapshotTemplateRule
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

/**
 * The configuration of a device must hold every line configured in the rule's required items
 * parameter.
 */
case class CrossVendorConfigurationComplianceCheckRule() extends MultiSnapshotAllValuesExistInSnapshotTemplateRule(
  ruleName = "cross_vendor_configuration_compliance_check",
  ruleFriendlyName = "Configuration not compliant",
  ruleDescription = "daldatix will trigger an issue if the configuration of a device lacks some of the required configuration lines.",
  severity = AlertSeverity.WARN,
  metricName = "configuration-lines",
  snapshotItemKey = "line",
  requiredItemsParameterName = "Required Configuration Lines",
  requiredItemsParameterDescription = "The configuration lines (one per line) every device's configuration should hold.",
  alertDescription = "Some of the required configuration lines are missing from the configuration of this device.",
  baseRemediationText = "Add the missing lines to the configuration of the device.",
  ruleCategories = Set(RuleCategory.OrganizationStandards),
  deviceCategory = DeviceCategory.ComplianceCheck)()
