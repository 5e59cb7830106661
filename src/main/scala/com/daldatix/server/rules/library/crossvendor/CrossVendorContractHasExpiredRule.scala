package com.daldatix.server.rules.library.crossvendor

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.expressions.OptionalExpression
import com.daldatix.ruleengine.expressions.conditions.{And, Condition, GreaterThan, LesserThan}
import com.daldatix.ruleengine.expressions.math.PlusExpression
import com.daldatix.ruleengine.expressions.utility.NowExpression
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.server.rules.DeviceCategory._
import com.daldatix.server.rules.{RuleCategory, RuleMetadata, _}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

/**
 * Raises one issue per device when any of its contracts has expired, for as long as the expiration is
 * no older than the configured effective duration.
 */
case class CrossVendorContractHasExpiredRule() extends CrossVendorExpirationRule("contract") {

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

  override protected def expirationCondition(expiration: OptionalExpression[TimeSpan]): Condition =
    // Expired already, but no longer ago than the effective duration threshold
    And(
      LesserThan(expiration, NowExpression()),
      GreaterThan(PlusExpression(expiration, getParameterTimeSpanForTimeSeries(highThresholdParameter)), NowExpression())
    )

  override protected val itemDateText = "Expired on %s"
  override protected val rootDescription = "One or more contracts have expired. See the list below."
  override protected val remediation = "Renew any contracts that have expired."
}
