/*
 * Supplies a window condition, item texts and a 30-day look-ahead parameter to
 * CrossVendorExpirationRule. That base class builds the per-device, per-certificate tree over the
 * certificate-expiration series.
 */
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
 * Raises one issue per device when any of its certificates reports an expiration that falls between now
 * and now plus the configured threshold.
 */
case class CrossVendorCertificateWillExpireRule() extends CrossVendorExpirationRule("certificate") {

  /**
   * Key by which the look-ahead length is read when the condition is built.
   */
  private val highThresholdParameterName = "Ahead_Alerting_Threshold"
  /**
   * A timespan parameter defaulting to 30 days ahead of expiry.
   */
  private val highThresholdParameter = new ParameterDefinition(
    highThresholdParameterName,
    "",
    "Expiration Threshold",
    "How long before expiration should Daldatix notify.",
    UIType.TIMESPAN,
    TimeSpan.fromDays(30))

  /**
   * Warning-level, unlike the error-level rule for certificates that have already expired.
   */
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

  /**
   * With 30 days, a certificate expiring in 12 days is listed, while one expiring in 40 days, or
   * one already expired, is not.
   */
  override protected def expirationCondition(expiration: OptionalExpression[TimeSpan]): Condition =
    // Not yet expired, but expiring within the threshold
    And(
      GreaterThan(expiration, NowExpression()),
      LesserThan(expiration, PlusExpression(NowExpression(), getParameterTimeSpanForTimeSeries(highThresholdParameter)))
    )

  /**
   * The %s is filled with the expiration date by the base class.
   */
  override protected val itemDateText = "Will expire on %s"
  /**
   * Root description shown once per device, above the listed certificates.
   */
  override protected val rootDescription = "One or more certificates are about to expire. See the list below."
  override protected val remediation = "Renew any certificates that need to be renewed."
}
