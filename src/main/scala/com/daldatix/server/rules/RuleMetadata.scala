/*
 * Describes an alert rule and resolves the severity and notification action it uses under a given
 * configuration. A mutable builder collects optional settings, then produces an immutable
 * RuleMetadata; if no default action was set, one is derived from the default severity. configured
 * looks up two named parameters in a RuleConfigurationSet. It pairs each resolved value with where
 * it came from: the global set, a specific set or the rule's own default.
 */
package com.daldatix.server.rules

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.server.common.{ AlertNotificationSettings, RuleConfigurationSet }
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.rules.config.ConfigurationParameterSource.{ ConfigurationParameterSource, GlobalSet, RuleDefault, SpecificSet }
import com.daldatix.server.sensor.models.managementprocess.alerts.AlertMetadata
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity.{ CRITICAL, ERROR }

import scala.reflect.ClassTag

object RuleMetadata {
  /**
   * Keys that configured looks up in the configuration's parameters; the alert key holds the
   * notification settings and the severity key holds the severity.
   */
  val ALERT_PARAMETER_NAME = "ALERT_SETTING"
  val SEVERITY_PARAMETER_NAME = "ALERT_SEVERITY_SETTING"

  /**
   * Unless given, categories start empty and the device category is DeviceCategory.AllDevices.
   */
  def builder(
    name: String,
    friendlyName: String,
    description: String,
    defaultSeverity: AlertSeverity,
    categories: Set[RuleCategory] = Set(),
    deviceCategory: DeviceCategory = DeviceCategory.AllDevices): RuleMetadataBuilder =
    new RuleMetadataBuilder(name, friendlyName, description, defaultSeverity, categories, deviceCategory)

  def actionBySeverity(severity: AlertSeverity): AlertNotificationSettings =
    // CRITICAL and ERROR get the ALL flag; every other severity gets only the SYSLOG and
    // SERVICE_NOW flags, combined with bitwise or.
    if (Set(CRITICAL, ERROR).contains(severity)) new AlertNotificationSettings(AlertNotificationSettings.ALL)
    else new AlertNotificationSettings(AlertNotificationSettings.SYSLOG | AlertNotificationSettings.SERVICE_NOW)

  class RuleMetadataBuilder(
      name: String,
      friendlyName: String,
      description: String,
      defaultSeverity: AlertSeverity,
      categories: Set[RuleCategory],
      deviceCategory: DeviceCategory) {

    /**
     * Builder state stays unset until build; each setter returns this for chaining, and calling a
     * setter again overwrites the earlier value.
     */
    private var interval: Option[TimeSpan] = None
    private var defaultAction: Option[AlertNotificationSettings] = None
    private var globalRuleSetDisabled: Boolean = false
    /**
     * Parameters accumulate across calls; adding an equal definition twice keeps one entry.
     */
    private var configParams: collection.mutable.Set[ParameterDefinition] = collection.mutable.Set.empty

    def interval(interval: TimeSpan): this.type = {
      this.interval = Some(interval)
      this
    }

    def defaultAction(action: AlertNotificationSettings): this.type = {
      this.defaultAction = Some(action)
      this
    }

    def disableGlobalRuleSet(value: Boolean): this.type = {
      this.globalRuleSetDisabled = value
      this
    }

    def configParameter(parameter: ParameterDefinition): this.type = {
      configParams.add(parameter)
      this
    }

    def configParameters(parameters: ParameterDefinition*): this.type = {
      parameters.foreach(configParams.add)
      this
    }

    /**
     * toSet copies the mutable set into an immutable one, so adding parameters after build does
     * not change metadata already built.
     */
    def build(): RuleMetadata = RuleMetadata(
      name = name,
      friendlyName = friendlyName,
      description = description,
      executionInterval = interval,
      defaultSeverity = defaultSeverity,
      configParams = configParams.toSet,
      defaultAction = defaultAction.getOrElse(actionBySeverity(defaultSeverity)),
      categories = categories,
      deviceCategory = deviceCategory,
      disableGlobalRuleSet = globalRuleSetDisabled)
  }
}

case class RuleMetadata(
    name: String,
    friendlyName: String,
    description: String,
    executionInterval: Option[TimeSpan],
    defaultSeverity: AlertSeverity,
    configParams: Set[ParameterDefinition] = Set(),
    defaultAction : AlertNotificationSettings,
    categories: Set[RuleCategory],
    deviceCategory: DeviceCategory,
    disableGlobalRuleSet: Boolean) extends AlertMetadata {

  /**
   * Each value is resolved independently, so severity may come from a global set while the action
   * falls back to the rule default.
   */
  def configured(configuration: RuleConfigurationSet): RuleMetadataConfiguration = {
    def readNotificationSettingsParameter(
        parameterName: String,
        settings: AlertNotificationSettings): RuleMetadataConfigurationParameter[AlertNotificationSettings] = {
      val optionalParameter = configuration.parameters.get(parameterName)
      val optionalValue = optionalParameter.map(parameter => {
        // A present parameter is tagged GlobalSet when it reports isGlobal, otherwise SpecificSet.
        val source: ConfigurationParameterSource = if (parameter.isGlobal) GlobalSet else SpecificSet
        RuleMetadataConfigurationParameter(parameter.asAlertNotificationSettings(), source)
      })
      // With no parameter under the name, the rule's default settings are used and tagged
      // RuleDefault.
      optionalValue.getOrElse(new RuleMetadataConfigurationParameter(settings, RuleDefault))
    }

    // The default is passed as a function and only evaluated when the parameter is absent.
    def readEnumParameter[A: ClassTag](
        parameterName: String,
        function: () => A): RuleMetadataConfigurationParameter[A] = {
      val optionalParameter = configuration.parameters.get(parameterName)
      val optionalValue = optionalParameter.map(parameter => {
        // The ClassTag supplies A's runtime class, which is cast to an enum class so asEnumValue
        // can parse into that enum type.
        val value = parameter.asEnumValue(implicitly[ClassTag[A]].runtimeClass.asInstanceOf[Class[E] forSome { type E <: Enum[E] }])
        val source: ConfigurationParameterSource = if (parameter.isGlobal) GlobalSet else SpecificSet
        RuleMetadataConfigurationParameter(value.asInstanceOf[A], source)
      })
      optionalValue.getOrElse(new RuleMetadataConfigurationParameter(function.apply(), RuleDefault))
    }

    val severity = readEnumParameter[AlertSeverity](RuleMetadata.SEVERITY_PARAMETER_NAME, () => defaultSeverity)
    val action = readNotificationSettingsParameter(RuleMetadata.ALERT_PARAMETER_NAME, defaultAction)
    RuleMetadataConfiguration(severity, action)
  }

}

/**
 * The outcome of configured: the effective severity and action, each paired with its source.
 */
case class RuleMetadataConfiguration(
  severity: RuleMetadataConfigurationParameter[AlertSeverity],
  action: RuleMetadataConfigurationParameter[AlertNotificationSettings])

/**
 * The source records whether the value came from a global set, a specific set or the rule default.
 */
case class RuleMetadataConfigurationParameter[A](value: A, source: ConfigurationParameterSource)
