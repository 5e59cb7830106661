package com.daldatix.server.rules.library.crossvendor

import com.daldatix.apidata.time.TimeSpan.TimePeriod
import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.expressions.OptionalDoubleExpressionExtensions
import com.daldatix.ruleengine.expressions.conditions.{And, GreaterThan, LesserThan}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTagsExpression, SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.math.PlusExpression
import com.daldatix.ruleengine.expressions.utility.NowExpression
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules.DeviceCategory._
import com.daldatix.server.rules.library.{ConditionalRemediationSteps, PerDeviceRule, RuleHelper}
import com.daldatix.server.rules.{RuleCategory, RuleMetadata, _}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

/**
 * Raises one issue per device when any of its certificates reports an expiration that falls between now
 * and now plus the configured threshold.
 */
case class CrossVendorCertificateWillExpireRule() extends PerDeviceRule with RuleHelper {

  private val highThresholdParameterName = "Ahead_Alerting_Threshold"
  private val highThresholdParameter = new ParameterDefinition(
    highThresholdParameterName,
    "",
    "Expiration Threshold",
    "How long before expiration should Daldatix notify.",
    UIType.TIMESPAN,
    TimeSpan.fromDays(30))

  override val metadata: RuleMetadata = RuleMetadata
    .builder(
      "cross_vendor_certificate_expiration",
      "Certificate expiration nearing",
      "daldatix will trigger an issue when a certificate is about to expire.",
      AlertSeverity.WARN,
      Set(RuleCategory.OngoingMaintenance),
      AllDevices)
    .configParameter(highThresholdParameter)
    .build()

  override def expressionTree(context: RuleContext): StatusTreeExpression = {

    // Expiration time as reported by the device, in seconds
    val actualValue = TimeSeriesExpression[Double]("certificate-expiration").last.toTimeSpan(TimePeriod.SECOND)

    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
      StatusTreeExpression(
        SelectTagsExpression(context.tsDao, Set("name"), withTagsCondition("certificate-expiration")),
        StatusTreeExpression(
          SelectTimeSeriesExpression[Double](context.tsDao, Set("certificate-expiration"), denseOnly = false),
          // Not yet expired, but expiring within the threshold
          And(
            GreaterThan(actualValue, NowExpression()),
            LesserThan(actualValue,
              PlusExpression(NowExpression(), getParameterTimeSpanForTimeSeries(highThresholdParameter)))
          )
        ).withSecondaryInfo(
          scopableStringFormatExpression("${scope(\"name\")}"),
          scopableStringFormatExpression("Will expire on %s", timeSpanToDateExpression(actualValue)),
          "Affected Certificates"
        ).asCondition()
      ).withoutInfo().asCondition()
    ).withRootInfo(
      getHeadline(),
      ConstantExpression("One or more certificates are about to expire. See the list below."),
      ConditionalRemediationSteps("Renew any certificates that need to be renewed.")
    )
  }
}
