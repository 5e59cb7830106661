/*
 * Defines a per-device rule for Palo Alto Networks devices that checks the
 * "ssl-cipher-not-supported" time series for the TLS 1.3 cipher. Its expression tree selects
 * device tags, nests a condition comparing the series' last value with 0.0, and attaches the alert
 * text at the root.
 */
package com.daldatix.server.rules.library.paloalto

import com.daldatix.server.common.data.conditions._
import com.daldatix.server.rules._
import com.daldatix.server.rules.library._
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import com.daldatix.ruleengine.expressions.OptionalExpressionHelper
import com.daldatix.ruleengine.expressions.core.ConstantExpression
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.core.StatusTreeExpression

case class TlsComplianceRule() extends PerDeviceRule with RuleHelper {

  /**
   * The name is the rule's identifier, while friendlyName and description are the readable text,
   * and severity defaults to warning.
   */
  override val metadata = RuleMetadata.builder(
    name = "pan_tls_compliance_rule",
    friendlyName = "TLS 1.3 not supported",
    description = "Daldatix will alert if TLS 1.3 is not supported by the device",
    defaultSeverity = AlertSeverity.WARN,
    categories = Set(RuleCategory.SecurityRisks),
    deviceCategory = DeviceCategory.PaloAltoNetworks
  ).build()

  /**
   * Rebuilt from each RuleContext, so lookups use that context's metaDao and tsDao.
   */
  override def expressionTree(context: RuleContext) =
    // Tags are selected by DeviceKey with a True condition, so no device is filtered here.
    // withoutInfo drops the inner tree's info, and orElse(Some(false)) turns a condition with no
    // value into false.
    StatusTreeExpression(
      SelectTagsExpression(
        context.metaDao,
        Set(DeviceKey),
        True
      ),
      StatusTreeExpression(
        SelectTimeSeriesExpression[Double](
          context.tsDao,
          Set("ssl-cipher-not-supported"),
          condition = Equals("cipher", "TLS 1.3"),
          denseOnly = false
        ),
        com.daldatix.ruleengine.expressions.conditions.Equals(
          TimeSeriesExpression[Double]("ssl-cipher-not-supported").last,
          ConstantExpression(Some(0.0))
        )
      ).withoutInfo().asCondition().orElse(Some(false))
    ).withRootInfo(
      headline = getHeadline(),
      description = ConstantExpression("The version of PAN-OS you are running is too old to support \"cipher\" when performing SSL decryption."),
      remediationInfo =
        ConditionalRemediationSteps(
          """Please update your PAN-OS to support "cipher".
            | Please see this link for more information: https://live.paloaltonetworks.com/t5/General-Topics/TLS-1-3-is-Coming-How-to-deal-with-it/m-p/242065#M69293""".stripMargin
        )
    )
}
