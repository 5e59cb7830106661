/*
 * Turns rule metadata and stored configuration sets into DTOs for the rules service. buildRule
 * asks configurationSetService for every configuration of the rule to build an id-to-name map.
 * buildConfiguration resolves each parameter the metadata defines against the set's own values,
 * then picks a global or specific DTO by the set's runtime type. buildNewSpecificConfiguration
 * sends an empty specific set through that same path.
 */
package com.daldatix.server.rules.service

import com.daldatix.server.common.{GlobalRuleConfigurationSet, GlobalizedParameterValue, RuleConfigurationSet, SpecificRuleConfigurationSet}
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.rules.config.{ConfigurationParameterSource, ConfigurationSetService}
import com.daldatix.server.rules.{Rule, RuleMetadata}
import org.joda.time.DateTime

class RulesServiceDTOBuilder(
    configurationSetService: ConfigurationSetService,
    parameterTypeFactory: ConfigurationParameterTypeFactory
) {
  def buildRule(
    rule: Rule,
    isDisabled: Boolean,
    disabledDevices: Set[String] = Set(),
    disabledLabels: Set[Long] = Set(),
    lastUpdatedAt: Option[DateTime] = None
  ): RuleDTO = {
    // onlyModified = false, so unmodified configurations are listed too. If ids repeat, toMap
    // keeps the last name.
    val configurationIdToName = configurationSetService.getAllOfRule(rule.metadata.name, onlyModified = false)
      .map(configuration => configuration.id -> configuration.name).toMap
    // split(":")(1) keeps only the text between the first and second colon, so "Net: Port: Scan"
    // is shown as "Port".
    RuleDTO(
      rule.metadata.name,
      // Friendly names of the form "prefix: name" are shown without the prefix
      if (rule.metadata.friendlyName.contains(":")) rule.metadata.friendlyName.split(":")(1).trim() else rule.metadata.friendlyName,
      rule.metadata.description,
      rule.metadata.defaultAction,
      rule.metadata.defaultSeverity,
      configurationIdToName,
      isDisabled,
      disabledDevices,
      disabledLabels,
      rule.metadata.categories,
      rule.isSystemRule,
      lastUpdatedAt
    )
  }

  /**
   * The new set has no parameter values, labels, devices or update time, so every parameter comes
   * out with the RuleDefault source and its default value. The cast holds because a
   * SpecificRuleConfigurationSet always takes the specific branch below.
   */
  def buildNewSpecificConfiguration(id: Long, name: String, metadata: RuleMetadata): SpecificConfigurationSetDTO = {
    buildConfiguration(
      metadata,
      SpecificRuleConfigurationSet(
        id,
        name,
        metadata.name,
        Map(),
        None,
        Set(),
        Set(),
        None
      )).asInstanceOf[SpecificConfigurationSetDTO]
  }

  def buildConfiguration(metadata: RuleMetadata, configuration: RuleConfigurationSet): ConfigurationSetDTO = {
    val id = configuration.id
    val name = configuration.name
    val customInstructions = configuration.customInstructions

    val metadataConfiguration = metadata.configured(configuration)

    // Parameters the configuration lacks fall back to rule defaults. They are sorted by name so
    // the order is stable.
    val parameters = metadata.configParams.map(buildParameter(_, configuration.parameters)).toSeq.sortBy(_.name)

    configuration match {
      case _: GlobalRuleConfigurationSet =>
        GlobalConfigurationSetDTO(
          id,
          name,
          metadataConfiguration,
          parameters,
          customInstructions
        )
      case SpecificRuleConfigurationSet(_, _, _, _, _, labels, deviceIds, updatedAt) =>
        SpecificConfigurationSetDTO(
          id,
          name,
          metadataConfiguration,
          parameters,
          customInstructions,
          labels.map(label => label.id -> label.name).toMap,
          deviceIds.toSeq.sorted,
          updatedAt
        )
    }
  }

  def buildParameter(
    definition: ParameterDefinition,
    globalizedValue: Option[GlobalizedParameterValue]): ConfigurationParameterDTO = {
    ConfigurationParameterDTO(
      definition.getName,
      definition.getFriendlyName,
      definition.getDescription,
      parameterTypeFactory.create(definition.getUiType),
      globalizedValue match {
        // The boolean in GlobalizedParameterValue decides the source. True marks a value from the
        // global set, and false marks one from the specific set.
        case Some(GlobalizedParameterValue(_, true)) => ConfigurationParameterSource.GlobalSet
        case Some(GlobalizedParameterValue(_, false)) => ConfigurationParameterSource.SpecificSet
        case None => ConfigurationParameterSource.RuleDefault
      },
      globalizedValue match {
        // A present value is passed on as the wrapper itself. Otherwise the definition's default
        // value is used.
        case Some(value) => value
        case None => definition.getDefaultValue
      }
    )
  }

  /**
   * Looks the parameter up by name. An absent name gives None, which yields RuleDefault.
   */
  private def buildParameter(definition: ParameterDefinition, nameToValue: Map[String, GlobalizedParameterValue]): ConfigurationParameterDTO = {
    buildParameter(definition, nameToValue.get(definition.getName))
  }

}
