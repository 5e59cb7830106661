/*
 * Models a named rule configuration whose parameters map names to flagged values, as either a
 * global set or one tied to labels and device ids. The sealed trait limits matches to these two
 * cases, and the specific case adds helpers for resolving target devices and detecting non-global
 * parameters.
 */
package com.daldatix.server.common

import com.daldatix.apidata.server.models.NonUniqueLabel
import org.joda.time.DateTime

sealed trait RuleConfigurationSet{
  def id: Long
  def name: String
  def isGlobal: Boolean
  def rule: String
  def  parameters: Map[String, GlobalizedParameterValue]
  def customInstructions: Option[String]
}

case class GlobalRuleConfigurationSet(
    id: Long,
    name: String,
    rule: String,
    parameters: Map[String, GlobalizedParameterValue],
    customInstructions: Option[String]) extends RuleConfigurationSet {
  override def isGlobal: Boolean = true
}

case class SpecificRuleConfigurationSet(
    id: Long,
    name: String,
    rule: String,
    parameters: Map[String, GlobalizedParameterValue],
    customInstructions: Option[String],
    labels: Set[NonUniqueLabel],
    deviceIds: Set[String],
    updatedAt: Option[DateTime]) extends RuleConfigurationSet {
  override def isGlobal: Boolean = false

  // Devices listed directly plus all devices carried by the labels
  def allDeviceIds: Set[String] = deviceIds ++ labels.flatMap(l => l.deviceIds)
  
  /**
   * True when at least one parameter is flagged non-global; false for an empty parameters map.
   */
  def hasSpecificParameter: Boolean = parameters.values.exists(p=>p.isGlobal == false)
}
