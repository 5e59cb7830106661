/*
 * Reads and writes system settings kept as string properties in a ConfigurationDao and turns them
 * into typed values. On read, a boolean is true only when its text equals "true" ignoring case,
 * except auto-triage, which counts as enabled when no value is stored. The partial update writes
 * only the fields that are present and echoes them back. The early-symptom setters write first and
 * then re-read, so their result matches storage. DefaultConfigurationService gives every service
 * it builds the same single dao.
 */
package com.daldatix.server.configuration

import java.time.ZonedDateTime
import java.util.UUID

import com.daldatix.server.automation.AutoTriageTriggerType
import com.daldatix.server.automation.AutoTriageTriggerType.AutoTriageTriggerType
import com.daldatix.server.configuration.ConfigurationService.{EarlySymptomConfig, Keys, SysConfigDataType, SysConfigPartialDataType}
import com.daldatix.server.configuration.dao.ConfigurationDao
import org.joda.time.DateTime

case class ConfigurationService(dao: ConfigurationDao) {

  /**
   * The region comes from Joda's default zone and the offset from java.time's system zone, for
   * example "+02:00", or "Z" at UTC. serverTime is a second DateTime.now(), not the instant used
   * for the region.
   */
  def getTimezone: ConfigurationService.SysTimezone = {
    val now = DateTime.now()
    val region = now.getZone.toString
    val offset = ZonedDateTime.now().getOffset.toString

    ConfigurationService.SysTimezone(DateTime.now(), offset, region)
  }

  def getSysConfig: SysConfigDataType = {
    // A missing customer id reads as "" here. Unlike customerUniqueId, this read never generates
    // or stores an id.
    val customerIdKey = dao.getProperty(Keys.CustomerIdKey).getOrElse("")
    val insightEnabled = dao.getProperty(Keys.InsightEnabled).exists(_.toLowerCase == "true")
    val insightEmail = dao.getProperty(Keys.InsightEmail).getOrElse("")
    val eulaAccepted = dao.getProperty(Keys.EulaAccepted).exists(_.toLowerCase == "true")
    val insightMandatoryConfirm = dao.getProperty(Keys.InsightMandatoryConfirm).exists(_.toLowerCase == "true")
    // forall makes a missing key read as enabled. A stored "false", or any other text, disables
    // it.
    val autoTriageEnabled = dao.getProperty(Keys.AutoTriageEnabled).forall(_.toLowerCase == "true")
    val autoTriageDefaultTriggerType =
      // No stored value, or a name withNameOpt does not match, falls back to Manual.
      dao.getProperty(Keys.AutoTriageDefaultTriggerType)
        .flatMap(AutoTriageTriggerType.withNameOpt(_))
        .getOrElse(AutoTriageTriggerType.Manual)
    // The options are every value of the enumeration, not a stored setting.
    val autoTriageDefaultTriggerTypeOptions = AutoTriageTriggerType.values
    val advancedRrdEnabled = dao.getProperty(Keys.AdvancedRrdEnabled).exists(_.toLowerCase == "true")
    val earlySymptomEnabled = dao.getProperty(Keys.EnableEarlySymptom).exists(_.toLowerCase() == "true")
    // A missing key gives 0. Stored text that is not an integer, such as "15m", makes toInt throw
    // a NumberFormatException.
    val earlySymptomThresholdMinutes = dao.getProperty(Keys.EarlySymptomThreshold).getOrElse("0").toInt
    val aggregatedIssuesEnabled = dao.getProperty(Keys.AggregatedIssuesEnabled).exists(_.toLowerCase() == "true")

    ConfigurationService.SysConfigDataType(
      customerIdKey,
      insightEnabled,
      insightEmail,
      eulaAccepted,
      insightMandatoryConfirm,
      autoTriageEnabled,
      autoTriageDefaultTriggerType,
      autoTriageDefaultTriggerTypeOptions,
      advancedRrdEnabled,
      earlySymptomEnabled,
      earlySymptomThresholdMinutes,
      aggregatedIssuesEnabled)
  }

  /**
   * Uses the same parsing as getSysConfig, so both views report the same early-symptom state.
   */
  def getEarlySymptomConfig: EarlySymptomConfig = {
    val enable = dao.getProperty(Keys.EnableEarlySymptom).exists(_.toLowerCase() == "true")
    val threshold = dao.getProperty(Keys.EarlySymptomThreshold).getOrElse("0").toInt

    EarlySymptomConfig(enable, threshold)
  }

  /**
   * Writes "true" or "false", then returns whatever the dao now reads back.
   */
  def setEnableEarlySymptom(enableEarlySymptom: Boolean): EarlySymptomConfig = {
    dao.setProperty(Keys.EnableEarlySymptom, enableEarlySymptom.toString)
    getEarlySymptomConfig
  }

  def setEarlySymptomThreshold(threshold: Int): EarlySymptomConfig = {
    dao.setProperty(Keys.EarlySymptomThreshold, threshold.toString)
    getEarlySymptomConfig
  }

  def getConfigurationValue(key: String): Option[String] = {
    dao.getProperty(key)
  }

  /**
   * On a miss, the default is also stored, so later reads without a default find it. The result is
   * always Some.
   */
  def getConfigurationValue(key: String, defaultValue: String): Option[String] = {
    dao.getProperty(key) match {
      case v@Some(_) =>
        v
      case None =>
        setConfigurationValue(key, defaultValue)
        Some(defaultValue)
    }
  }

  /**
   * Each Some field is written under its key and echoed back. A None field skips its write and
   * stays None. For example, an input with only insightEnabled = Some(false) stores "false" under
   * insight.enabled and returns every other field as None. If a write throws, the fields already
   * written stay written and the rest are not attempted.
   */
  def setSysConfig(sysConfig: SysConfigPartialDataType): SysConfigPartialDataType = {
    val eulaAccepted = sysConfig.eulaAccepted.map(e => {
      dao.setProperty(Keys.EulaAccepted, e.toString)
      e
    })
    val insightEnabled = sysConfig.insightEnabled.map(ie => {
      dao.setProperty(Keys.InsightEnabled, ie.toString)
      ie
    })

    val email = sysConfig.insightEmail.map(email => {
      dao.setProperty(Keys.InsightEmail, email.toString)
      email.toString
    })

    val insightMandatoryConfirm = sysConfig.insightMandatoryConfirm.map(insightMandatoryConfirm => {
      dao.setProperty(Keys.InsightMandatoryConfirm, insightMandatoryConfirm.toString)
      insightMandatoryConfirm
    })

    val autoTriageEnabled = sysConfig.autoTriageEnabled.map(autoTriageEnabled => {
      dao.setProperty(Keys.AutoTriageEnabled, autoTriageEnabled.toString)
      autoTriageEnabled
    })

    val autoTriageDefaultTriggerType = sysConfig.autoTriageDefaultTriggerType.map(autoTriageDefaultTriggerType => {
      // Stored as the value's toString, the text getSysConfig later passes to withNameOpt.
      dao.setProperty(Keys.AutoTriageDefaultTriggerType, autoTriageDefaultTriggerType.toString)
      autoTriageDefaultTriggerType
    })

    val earlySymptomEnabled = sysConfig.earlySymptomEnabled.map(earlySymptomEnabled => {
      dao.setProperty(Keys.EnableEarlySymptom, earlySymptomEnabled.toString)
      earlySymptomEnabled
    })
    val earlySymptomThresholdMinutes = sysConfig.earlySymptomThresholdMinutes.map(earlySymptomThresholdMinutes => {
      dao.setProperty(Keys.EarlySymptomThreshold, earlySymptomThresholdMinutes.toString)
      earlySymptomThresholdMinutes
    })
    val aggregatedIssuesEnabled = sysConfig.aggregatedIssuesEnabled.map(aggregatedIssuesEnabled => {
      dao.setProperty(Keys.AggregatedIssuesEnabled, aggregatedIssuesEnabled.toString)
      aggregatedIssuesEnabled
    })

    ConfigurationService.SysConfigPartialDataType(
      insightEnabled,
      email,
      eulaAccepted,
      insightMandatoryConfirm,
      autoTriageEnabled,
      autoTriageDefaultTriggerType,
      earlySymptomEnabled,
      earlySymptomThresholdMinutes,
      aggregatedIssuesEnabled)
  }

  def setConfigurationValue(key: String, value: String): Unit =
    dao.setProperty(key, value)

  def removeConfigurationValue(key: String): Unit = dao.removeProperty(key)

  // Generated and stored on first access when no customer id is configured yet
  lazy val customerUniqueId: String = {
    // Being lazy, the id is fixed for this instance after the first access. A later removal or
    // change of the stored key does not change it.
    getConfigurationValue(Keys.CustomerIdKey) match {
      case Some(custId) => custId
      case None =>
        val custId = UUID.randomUUID().toString
        dao.setProperty(Keys.CustomerIdKey, custId)
        custId
    }
  }
}

object ConfigurationService {

  /**
   * Property names under which the dao stores each setting.
   */
  object Keys {

    val CustomerIdKey = "customer_id"
    val InsightEnabled = "insight.enabled"
    val InsightEmail = "insight.email_address"
    val EulaAccepted = "eula_accepted"
    val InsightMandatoryConfirm = "insight.mandatory_confirm"
    val AutoTriageEnabled = "auto_triage_enabled"
    val AutoTriageDefaultTriggerType = "auto_triage_default_trigger_type"
    val AdvancedRrdEnabled = "advanced_rrd.enabled"
    val EnableEarlySymptom = "early_symptom.enable"
    val EarlySymptomThreshold = "early_symptom.threshold_minutes"
    val AggregatedIssuesEnabled = "aggregated_issues.enabled"
  }

  /**
   * Update request: None means leave the stored value unchanged.
   */
  case class SysConfigPartialDataType(
    insightEnabled: Option[Boolean],
    insightEmail: Option[String],
    eulaAccepted: Option[Boolean],
    insightMandatoryConfirm: Option[Boolean],
    autoTriageEnabled: Option[Boolean],
    autoTriageDefaultTriggerType: Option[AutoTriageTriggerType],
    earlySymptomEnabled: Option[Boolean],
    earlySymptomThresholdMinutes: Option[Int],
    aggregatedIssuesEnabled: Option[Boolean])

  /**
   * Fully resolved settings, with defaults already applied to missing keys.
   */
  case class SysConfigDataType(
    customerIdKey: String,
    insightEnabled: Boolean,
    insightEmail: String,
    eulaAccepted: Boolean,
    insightMandatoryConfirm: Boolean,
    autoTriageEnabled: Boolean,
    autoTriageDefaultTriggerType: AutoTriageTriggerType,
    autoTriageDefaultTriggerTypeOptions: Set[AutoTriageTriggerType],
    advancedRrdEnabled: Boolean,
    earlySymptomEnabled: Boolean,
    earlySymptomThresholdMinutes: Int,
    aggregatedIssuesEnabled: Boolean)

  case class SysTimezone(
    serverTime: DateTime,
    offset: String,
    region: String)

  /**
   * threshold_minutes holds the early-symptom threshold in minutes.
   */
  case class EarlySymptomConfig(
    enable: Boolean,
    threshold_minutes: Int)

  /**
   * Preset with early symptoms off and a zero threshold.
   */
  object DisabledEarlySymptomConfig extends EarlySymptomConfig(enable = false, 0)
}

/**
 * The dao is created once, when this object is first used, and is shared by every service apply
 * returns.
 */
object DefaultConfigurationService {
  val dao = new ConfigurationDao()
  def apply() = ConfigurationService(dao)
}
