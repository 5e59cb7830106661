/*
 * Data carriers for configuration sets: one trait with two case class variants, told apart by a
 * fixed isGlobal flag. Only the specific variant carries label names, device ids and an update
 * time.
 */
package com.daldatix.server.rules.service

import com.daldatix.server.common.ParameterValue
import com.daldatix.server.rules.RuleMetadataConfiguration
import com.daldatix.server.rules.config.ConfigurationParameterSource.ConfigurationParameterSource
import org.joda.time.DateTime

trait ConfigurationSetDTO {

  def id: Long

  def name: String

  /**
   * Each variant hardcodes this value, so callers can branch on it without matching on the
   * concrete class.
   */
  def isGlobal: Boolean

  def metadataConfiguration: RuleMetadataConfiguration

  def dynamicParameters: Seq[ConfigurationParameterDTO]

  def customInstructions: Option[String]
}

/**
 * Holds only the shared fields, with no labels, devices or timestamp.
 */
case class GlobalConfigurationSetDTO(
                                      id: Long,
                                      name: String,
                                      metadataConfiguration: RuleMetadataConfiguration,
                                      dynamicParameters: Seq[ConfigurationParameterDTO],
                                      customInstructions: Option[String]) extends ConfigurationSetDTO {
  override def isGlobal = true
}

/**
 * labelIdToName keys display names by label id, and updatedAt may be None.
 */
case class SpecificConfigurationSetDTO(
                                        id: Long,
                                        name: String,
                                        metadataConfiguration: RuleMetadataConfiguration,
                                        dynamicParameters: Seq[ConfigurationParameterDTO],
                                        customInstructions: Option[String],
                                        labelIdToName: Map[Long, String],
                                        deviceIds: Seq[String],
                                        updatedAt: Option[DateTime]) extends ConfigurationSetDTO {
  override def isGlobal = false
}

/**
 * The backticks let a field use the reserved word type as its name.
 */
case class ConfigurationParameterDTO(id: String, name: String, description: String, `type`: ConfigurationParameterType, source: ConfigurationParameterSource, value: ParameterValue)
