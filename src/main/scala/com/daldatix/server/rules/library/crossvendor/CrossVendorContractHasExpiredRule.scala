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
 * Raises one issue per device when any of its contracts has expired, for as long as the expiration is
 * no older than the configured effective duration.
 */
case class CrossVendorContractHasExpiredRule() extends PerDeviceRule with RuleHelper {

  private val highThresholdParameterName = "effective_duration_threshold"
  /**
   * Defaults to 30 days. This is how long after expiry a contract keeps alerting.
   */
  private val highThresholdParameter = new ParameterDefinition(
    highThresholdParameterName,
    "",
    "Effective Duration Threshold",
    "How many days the contract expiration alert should be effective",
    UIType.TIMESPAN,
    TimeSpan.fromDays(30))

  override val metadata: RuleMetadata = RuleMetadata
    .builder(
      "cross_vendor_contract_expired",
      "Contract expired",
      "daldatix will trigger an issue when a contract has expired.",
      AlertSeverity.ERROR,
      Set(RuleCategory.OngoingMaintenance),
      AllDevices)
    .configParameter(highThresholdParameter)
    .build()

  override def expressionTree(context: RuleContext): StatusTreeExpression = {

    // Expiration time as reported by the device, in seconds
    val actualValue = TimeSeriesExpression[Double]("contract-expiration").last.toTimeSpan(TimePeriod.SECOND)

    StatusTreeExpression(
      SelectTagsExpression(context.metaDao, Set(DeviceKey), True),
      StatusTreeExpression(
        SelectTagsExpression(context.tsDao, Set("name"), withTagsCondition("contract-expiration")),
        StatusTreeExpression(
          SelectTimeSeriesExpression[Double](context.tsDao, Set("contract-expiration"), denseOnly = false),
          // Expired already, but no longer ago than the effective duration threshold
          And(
            LesserThan(actualValue, NowExpression()),
            GreaterThan(PlusExpression(actualValue, getParameterTimeSpanForTimeSeries(highThresholdParameter)), NowExpression())
          )
        ).withSecondaryInfo(
          scopableStringFormatExpression("${scope(\"name\")}"),
          scopableStringFormatExpression("Expired on %s", timeSpanToDateExpression(actualValue)),
          "Affected Contracts"
        ).asCondition()
      ).withoutInfo().asCondition()
    ).withRootInfo(
      getHeadline(),
      ConstantExpression("One or more contracts have expired. See the list below."),
      ConditionalRemediationSteps("Renew any contracts that have expired.")
    )
  }
}
