/*
 * Builds remediation text from a base sentence plus an optional suffix chosen by the invisible
 * Vendor and OsKey values in the evaluation scope. The companion's apply turns condition/text
 * pairs into a map keyed by vendor and optional OS. It then wraps two switch expressions over that
 * same map, one keyed by vendor and OS and one by vendor alone. At evaluation the vendor-plus-OS
 * switch is tried first, and the vendor-only switch is the fallback.
 */
package com.daldatix.server.rules.library

import com.daldatix.ruleengine.expressions._
import com.daldatix.ruleengine.expressions.scope._
import com.daldatix.ruleengine.expressions.utility.SwitchCaseExpression
import com.daldatix.server.rules.{OsKey, RemediationStepCondition, Vendor}
import com.daldatix.ruleengine.Scope.{Scope, ScopeValueHelper}

case class ConditionalRemediationSteps(vendorOsSwitch: SwitchCaseExpression[_, String],
                                       vendorSwitch: SwitchCaseExpression[_, String],
                                       baseText: String) extends Expression[String] {
  override def eval(time: Long): String = {
    // Falls back in order: a vendor+OS match, then a vendor-only match (key with os None), then
    // baseText alone; any matched text is appended after one space.
    vendorOsSwitch.eval(time) match {
      case Some(text) => s"$baseText $text"
      case None => {
        vendorSwitch.eval(time) match {
          case Some(text) => s"$baseText $text"
          case None => baseText
        }
      }
    }
  }

  override def args: Set[Expression[_]] = Set(vendorSwitch, vendorOsSwitch)
}

object ConditionalRemediationSteps {
  case class ConditionalRemediationStepKey(vendor: String, os: Option[String] = None)

  /**
   * Option(getOsName) turns a null OS name into a None key, so such pairs are found only by the
   * vendor-only lookup; duplicate keys keep the last text given, as toMap does.
   */
  def apply(baseText: String, vendorToText: (RemediationStepCondition, String)*): ConditionalRemediationSteps = {
    val vendorWithOsToTextMap = vendorToText.map {
      case (vendor, remediationInfo) =>
        ConditionalRemediationStepKey(vendor.getVendor, Option(vendor.getOsName)) -> remediationInfo
    }.toMap
    apply(baseText, vendorWithOsToTextMap)
  }

  def apply(baseText: String, vendorWithOsToText: Map[ConditionalRemediationStepKey, String]): ConditionalRemediationSteps = {
    // When Vendor is absent the key is VENDOR_OTHER's vendor with no OS; a non-string Vendor
    // throws EvaluationException; includeOs decides whether OsKey becomes part of the key.
    def evalVendor(time: Long, scope: Scope, includeOs: Boolean) = {
      scope.getInvisible(Vendor).map {
        case vendor: String =>
          if (includeOs) {
            val os = scope.getInvisible(OsKey).map {
              case os: String => os
            }
            ConditionalRemediationStepKey(vendor, os)
          } else {
            ConditionalRemediationStepKey(vendor)
          }
        case vendor => throw new EvaluationException(s"Vendor is not a string, but: $vendor")
      }.getOrElse(ConditionalRemediationStepKey(RemediationStepCondition.VENDOR_OTHER.getVendor))
    }

    val vendorWithOsExpression =
      new ScopableExpression[ConditionalRemediationStepKey] {
        override protected def evalWithScope(time: Long, scope: Scope): ConditionalRemediationStepKey = {
          evalVendor(time, scope, true)
        }

        override def args: Set[Expression[_]] = Set()
      }

    val vendorExpression =
      new ScopableExpression[ConditionalRemediationStepKey] {
        override protected def evalWithScope(time: Long, scope: Scope): ConditionalRemediationStepKey = {
          evalVendor(time, scope, false)
        }

        override def args: Set[Expression[_]] = Set()
      }

    val switchVendorOsCase = SwitchCaseExpression(vendorWithOsExpression, vendorWithOsToText)
    val switchVendorCase = SwitchCaseExpression(vendorExpression, vendorWithOsToText)

    ConditionalRemediationSteps(switchVendorOsCase, switchVendorCase, baseText)
  }
}
