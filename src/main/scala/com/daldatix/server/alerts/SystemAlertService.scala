/*
 * Opens and resolves system alerts for fixed system rules: device communication, suspended
 * monitoring, licence expiry and capacity, server resource usage, and server DNS and NTP settings.
 * Every public method ends in a RulesDao lookup by rule ID and does nothing if the rule is
 * missing; only openCollectorReportedAlert logs that case. The rule's metadata is merged with the
 * first configuration set for its name, whose ALERT_SEVERITY_SETTING and ALERT_SETTING parameters
 * override the rule defaults. The result becomes a SystemAlertMetadata. Openers build a
 * SystemAlert with generated item keys and hand it to AlertService, while resolvers use one of
 * three AlertService resolution calls.
 */
package com.daldatix.server.alerts

import java.time.format.{DateTimeFormatter, FormatStyle}
import java.time.ZoneId
import java.util.Date

import com.daldatix.apidata.collector.InterrogationReportCard.InterrogationReportCardFailure
import com.daldatix.apidata.collector._
import com.daldatix.apidata.metrics.GlobalTags
import com.daldatix.server.common.{AlertEvidence, AlertNotificationSettings, RuleConfigurationSet}
import com.daldatix.server.configuration.ConfigurationService
import com.daldatix.server.configuration.ConfigurationService.EarlySymptomConfig
import com.daldatix.server.license.LicenseDevicesCapacityUtilization
import com.daldatix.server.rules.RuleMetadata
import com.daldatix.server.rules.config.ConfigurationSetService
import com.daldatix.server.rules.dao.RulesDao
import com.daldatix.server.rules.library.system._
import com.daldatix.server.rules.manager.alerts.AlertItemKeyGenerator
import com.daldatix.server.rules.manager.alerts.entities.EvaluatedAlert.{IssueItem, IssueItems}
import com.daldatix.server.rules.manager.alerts.entities.SystemAlert
import com.daldatix.server.sensor.models.managementprocess.alerts.SystemAlertMetadata
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import com.typesafe.scalalogging.StrictLogging
import org.joda.time.DateTime

/**
 * Builds system alerts for the system rules and opens or resolves them through the AlertService.
 */
class SystemAlertService(configurationSetService: ConfigurationSetService,
                         alertService: AlertService, generator: AlertItemKeyGenerator,
                         rulesDao: RulesDao, configurationService: ConfigurationService) extends StrictLogging {

  /**
   * The rule ID comes from the collector's issue rather than a fixed rule constant, so any rule in
   * RulesDao can be opened this way. A missing rule is logged as an error instead of being skipped
   * silently as the other openers do.
   */
  def openCollectorReportedAlert(issue: RemoteIssueNotification): Unit = {
    rulesDao.get(issue.issueId) match {
      case Some(rule) =>
        // The single "Affected commands" group holds one item, keyed by the reported command name.
        val items = Map("Affected commands" ->
          Set(IssueItem(generator.generateKey(Seq(issue.command)), "Command Name:", issue.command, AlertEvidence())))

        // The rule's own description becomes the alert description; there is no sub-headline, and
        // early-symptom handling is switched off.
        openAlert(issue.deviceId, rule.metadata, None, Some(rule.metadata.description), issue.timestamp,
          ConfigurationService.DisabledEarlySymptomConfig, items)
      case None => logger.error("Failed to find Rule for:= {}", issue.issueId)
    }
  }

  /**
   * No items are sent. The fixed credentials text travels as remediation info, while the
   * description still comes from the rule metadata.
   */
  def openNotificationAlert(deviceId: String, timestamp: Long): Unit = {
    rulesDao.get(DeviceNotificationRule.ID).foreach { rule =>
      openAlertWithReplacingItems(deviceId, Map.empty, timestamp, rule.metadata,
        Some("Please add privileged credentials to device's credentials set"))
    }
  }

  /**
   * All item content is derived from the report card by buildF2CAlertItems, which always yields
   * two items under "Errors".
   */
  def openF2CAlert(deviceId: String, timestamp: Long, reportCard: InterrogationReportCard): Unit = {
    rulesDao.get(DeviceFailedToCommunicateRule.ID).foreach { rule =>
      openAlertWithReplacingItems(deviceId, buildF2CAlertItems(reportCard), timestamp, rule.metadata)
    }
  }

  /**
   * Over-utilization entries and collection failures are merged into one "Reason For Suspension"
   * group by buildSuspendedAlertItems.
   */
  def openSuspendedAlert(deviceId: String, timestamp: Long, overUtilization: Set[HighResourceUtilization],
                         failures: Set[ResourceMetricCollectionFailure]): Unit = {
    rulesDao.get(DeviceMonitoringSuspendedRule.ID).foreach { rule =>
      openAlertWithReplacingItems(deviceId, buildSuspendedAlertItems(overUtilization, failures), timestamp, rule.metadata)
    }
  }

  def openDnrAlert(deviceId: String, deviceLastSeen: DateTime, timestamp: Long): Unit = {
    rulesDao.get(DeviceNotRespondingRule.ID).foreach { rule =>
      // deviceLastSeen is interpolated through Joda's toString, so the time appears in ISO-8601
      // form with its offset.
      val description = Some(s"No data has been retrieved from device since " +
        s"${deviceLastSeen}. This may be due to a communication issue. For assistance, please contact daldatix technical support.")

      // No items and no sub-headline; early-symptom handling is disabled, as for the other device
      // and licence alerts.
      openAlert(deviceId, rule.metadata, None, description, timestamp, ConfigurationService.DisabledEarlySymptomConfig)
    }
  }

  /**
   * The same four utilization counts fill both the sub-headline and the reached-capacity
   * description; see openCapacityAlert.
   */
  def openLicenceCapacityExhaustedAlert(deviceId: String, utilization: LicenseDevicesCapacityUtilization, evaluationTime: Long): Unit = {
    openCapacityAlert(LicenseCapacityExhaustedRule.ID, SystemAlertService.DALDATIX_LICENSE_CAPACITY_REACHED_DESCRIPTION,
      deviceId, utilization, evaluationTime)
  }

  def openLicenceNearCapacityAlert(deviceId: String, utilization: LicenseDevicesCapacityUtilization, evaluationTime: Long): Unit = {
    openCapacityAlert(LicenseNearCapacityRule.ID, SystemAlertService.DALDATIX_LICENSE_NEAR_CAPACITY_LIMIT_DESCRIPTION,
      deviceId, utilization, evaluationTime)
  }

  /**
   * Parameter order differs from the capacity openers: evaluationTime comes first, and both it and
   * expirationDate are Long, so swapping them still compiles.
   */
  def openLicenseExpiredAlert(evaluationTime: Long, deviceId: String, expirationDate: Long): Unit = {
    openLicenseAlert(LicenseExpiredRule.ID, SystemAlertService.DALDATIX_LICENSE_HAS_EXPIRED_DESCRIPTION, deviceId,
      evaluationTime, expirationDate)
  }

  def openLicenseNearExpirationAlert(evaluationTime: Long, deviceId: String, expirationDate: Long): Unit = {
    openLicenseAlert(LicenseNearExpirationRule.ID, SystemAlertService.DALDATIX_LICENSE_NEAR_EXPIRATION_DESCRIPTION, deviceId,
      evaluationTime, expirationDate)
  }

  def openServerMemoryUsageAlert(deviceId: String, evaluationTime: Long, value: Double): Unit = {
    // %.0f rounds to a whole percent, so a value of 87.6 is shown as "Current memory utilization
    // is: 88%". The item header is always "all".
    openServerResourceAlert(ServerMemoryUsageRule.ID, deviceId, evaluationTime, "Memory Utilization", "all",
      s"Current memory utilization is: %.0f%%".format(value))
  }

  def openServerCpuUsageAlert(deviceId: String, evaluationTime: Long, value: Double): Unit = {
    openServerResourceAlert(ServerCpuUsageRule.ID, deviceId, evaluationTime, "Cores with High CPU Usage",
      "all", s"Current CPU utilization is: %.0f%%".format(value))
  }

  def openServerDiskUsageAlert(deviceId: String, evaluationTime: Long, value: Double): Unit = {
    openServerResourceAlert(ServerDiskUsageRule.ID, deviceId, evaluationTime, "Disk Usage Percentage",
      "all", s"Current disk usage is: %.0f%%".format(value))
  }

  /**
   * The value is treated as gigabytes and rounded the same way, so 12.3 becomes "Current available
   * space is: 12GB".
   */
  def openServerAvailableDiskAlert(deviceId: String, evaluationTime: Long, value: Double): Unit = {
    openServerResourceAlert(ServerAvailableDiskRule.ID, deviceId, evaluationTime, "Available Disk GB",
      "all", s"Current available space is: %.0fGB".format(value))
  }

  def openServerDnsConfigurationAlert(deviceId: String, evaluationTime: Long): Unit = {
    // Unlike the device and licence alerts, DNS and NTP alerts take the early-symptom config from
    // ConfigurationService instead of the disabled one.
    rulesDao.get(ServerDnsConfigurationRule.ID).foreach { rule =>
      openAlert(deviceId, rule.metadata, None, Some(rule.metadata.description), evaluationTime, configurationService.getEarlySymptomConfig)
    }
  }

  def openServerNtpConfigurationAlert(deviceId: String, evaluationTime: Long): Unit = {
    rulesDao.get(ServerNtpConfigurationRule.ID).foreach { rule =>
      openAlert(deviceId, rule.metadata, None, Some(rule.metadata.description), evaluationTime, configurationService.getEarlySymptomConfig)
    }
  }

  def resolveAndAcknowledgeDnrAlert(deviceId: String, timestamp: Long): Unit = {
    // The DNR, F2C, suspended and notification alerts are all cleared through the
    // resolve-and-acknowledge path.
    rulesDao.get(DeviceNotRespondingRule.ID).foreach { rule =>
      resolveAndAcknowledgeAlert(deviceId, timestamp, rule.metadata)
    }
  }

  def resolveAndAcknowledgeF2cAlert(deviceId: String, timestamp: Long): Unit = {
    rulesDao.get(DeviceFailedToCommunicateRule.ID).foreach { rule =>
      resolveAndAcknowledgeAlert(deviceId, timestamp, rule.metadata)
    }
  }

  def resolveAndAcknowledgeSuspendedAlert(deviceId: String, timestamp: Long): Unit = {
    rulesDao.get(DeviceMonitoringSuspendedRule.ID).foreach { rule =>
      resolveAndAcknowledgeAlert(deviceId, timestamp, rule.metadata)
    }
  }

  def resolveAndAcknowledgeNotificationAlert(deviceId: String, timestamp: Long): Unit = {
    rulesDao.get(DeviceNotificationRule.ID).foreach { rule =>
      resolveAndAcknowledgeAlert(deviceId, timestamp, rule.metadata)
    }
  }

  def resolveLicenceExpiredAlert(deviceId: String, timestamp: Long): Unit = {
    // Licence and server alerts are cleared through resolveAlertOrEnterCooldown, called with
    // cooldown and caching turned off.
    rulesDao.get(LicenseExpiredRule.ID).foreach { rule =>
      resolveAlertOrEnterCooldown(deviceId, timestamp, rule.metadata)
    }
  }

  def resolveLicenceNearExpirationAlert(deviceId: String, timestamp: Long): Unit = {
    rulesDao.get(LicenseNearExpirationRule.ID).foreach { rule =>
      resolveAlertOrEnterCooldown(deviceId, timestamp, rule.metadata)
    }
  }

  def resolveLicenceCapacityExhaustedAlert(deviceId: String, timestamp: Long): Unit = {
    rulesDao.get(LicenseCapacityExhaustedRule.ID).foreach { rule =>
      resolveAlertOrEnterCooldown(deviceId, timestamp, rule.metadata)
    }
  }

  def resolveLicenceNearCapacityAlert(deviceId: String, timestamp: Long): Unit = {
    rulesDao.get(LicenseNearCapacityRule.ID).foreach { rule =>
      resolveAlertOrEnterCooldown(deviceId, timestamp, rule.metadata)
    }
  }

  def resolveServerCpuUsageAlert(deviceId: String, timestamp: Long): Unit = {
    rulesDao.get(ServerCpuUsageRule.ID).foreach { rule =>
      resolveAlertOrEnterCooldown(deviceId, timestamp, rule.metadata)
    }
  }

  def resolveServerMemoryUsageAlert(deviceId: String, timestamp: Long): Unit = {
    rulesDao.get(ServerMemoryUsageRule.ID).foreach { rule =>
      resolveAlertOrEnterCooldown(deviceId, timestamp, rule.metadata)
    }
  }

  def resolveServerDiskUsageAlert(deviceId: String, timestamp: Long): Unit = {
    rulesDao.get(ServerDiskUsageRule.ID).foreach { rule =>
      resolveAlertOrEnterCooldown(deviceId, timestamp, rule.metadata)
    }
  }

  def resolveServerAvailableDiskAlert(deviceId: String, timestamp: Long): Unit = {
    rulesDao.get(ServerAvailableDiskRule.ID).foreach { rule =>
      resolveAlertOrEnterCooldown(deviceId, timestamp, rule.metadata)
    }
  }

  def resolveServerDnsConfigurationAlert(deviceId: String, timestamp: Long): Unit = {
    rulesDao.get(ServerDnsConfigurationRule.ID).foreach { rule =>
      resolveAlertOrEnterCooldown(deviceId, timestamp, rule.metadata)
    }
  }

  def resolveServerNtpConfigurationAlert(deviceId: String, timestamp: Long): Unit = {
    rulesDao.get(ServerNtpConfigurationRule.ID).foreach { rule =>
      resolveAlertOrEnterCooldown(deviceId, timestamp, rule.metadata)
    }
  }

  def resolveWithThresholdServerCpuUsageAlert(deviceId: String, timestamp: Long): Unit = {
    // The six threshold variants cover the same server rules as the plain resolvers but call
    // AlertService.resolveAlertWithThreshold. The caller chooses which variant applies.
    rulesDao.get(ServerCpuUsageRule.ID).foreach { rule =>
      resolvewithThreshold(deviceId, timestamp, rule.metadata)
    }
  }

  def resolveWithThresholdServerMemoryUsageAlert(deviceId: String, timestamp: Long): Unit = {
    rulesDao.get(ServerMemoryUsageRule.ID).foreach { rule =>
      resolvewithThreshold(deviceId, timestamp, rule.metadata)
    }
  }

  def resolveWithThresholdServerDiskUsageAlert(deviceId: String, timestamp: Long): Unit = {
    rulesDao.get(ServerDiskUsageRule.ID).foreach { rule =>
      resolvewithThreshold(deviceId, timestamp, rule.metadata)
    }
  }

  def resolveWithThresholdServerAvailableDiskAlert(deviceId: String, timestamp: Long): Unit = {
    rulesDao.get(ServerAvailableDiskRule.ID).foreach { rule =>
      resolvewithThreshold(deviceId, timestamp, rule.metadata)
    }
  }

  def resolveWithThresholdServerDnsConfigurationAlert(deviceId: String, timestamp: Long): Unit = {
    rulesDao.get(ServerDnsConfigurationRule.ID).foreach { rule =>
      resolvewithThreshold(deviceId, timestamp, rule.metadata)
    }
  }

  def resolveWithThresholdServerNtpConfigurationAlert(deviceId: String, timestamp: Long): Unit = {
    rulesDao.get(ServerNtpConfigurationRule.ID).foreach { rule =>
      resolvewithThreshold(deviceId, timestamp, rule.metadata)
    }
  }

  private def openLicenseAlert(ruleId: String, descriptionTemplate: String, deviceId: String, evaluationTime: Long, expirationDate: Long): Unit = {
    rulesDao.get(ruleId).foreach { rule =>
      // The epoch-millisecond expiry is turned into a calendar date in the JVM default zone, so
      // servers in different zones can show dates a day apart.
      val expirationLocalDate = new Date(expirationDate)
        .toInstant.atZone(ZoneId.systemDefault()).toLocalDate
      // The MEDIUM localized form becomes the sub-headline; the FULL form on the next step fills
      // the description. Both follow the JVM default locale.
      val formattedExpirationDate = expirationLocalDate
        .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
      val fullExpirationDateStr = expirationLocalDate
        .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL))

      // The licence description templates hold a single %s, which receives the FULL date string.
      openAlert(deviceId, rule.metadata, Some(formattedExpirationDate),
        Some(descriptionTemplate.format(fullExpirationDateStr)),
        evaluationTime, ConfigurationService.DisabledEarlySymptomConfig)
    }
  }

  private def openCapacityAlert(ruleId: String, descriptionTemplate: String, deviceId: String,
                                utilization: LicenseDevicesCapacityUtilization, evaluationTime: Long): Unit = {
    rulesDao.get(ruleId).foreach { rule =>
      // The four %d slots are filled in order: monitored, max allowed, special, max special. For
      // example, 48, 50, 3 and 5 give "The daldatix license capacity has been reached: 48 / 50
      // enterprise. 3 / 5 chassis."
      val subHeadline = SystemAlertService.DALDATIX_LICENSE_CAPACITY_SUBHEADLINE.format(
        utilization.currentMonitoredDevices, utilization.maximumAllowedDevices,
        utilization.currentSpecialDevices, utilization.maximumAllowedSpecialDevices)
      val description = descriptionTemplate.format(
        utilization.currentMonitoredDevices, utilization.maximumAllowedDevices,
        utilization.currentSpecialDevices, utilization.maximumAllowedSpecialDevices)

      openAlert(deviceId, rule.metadata, Some(subHeadline), Some(description), evaluationTime,
        ConfigurationService.DisabledEarlySymptomConfig)
    }
  }

  /**
   * Shared opening path for every opener except the notification, F2C and suspended ones. Items
   * default to an empty IssueItems when a caller passes none.
   */
  private def openAlert(deviceId: String, ruleMetadata: RuleMetadata, subHeadline: Option[String], description: Option[String],
                        evaluationTime: Long, earlySymptomConfig: EarlySymptomConfig, items: IssueItems = IssueItems()) = {
    // Only the first configuration set for the rule name is consulted. When there is none, the
    // rule's default severity and action are used.
    val config = configurationSetService.getFirstConfig(ruleMetadata.name)
    val alertSeverity = getAlertSeverity(config, ruleMetadata.defaultSeverity)
    val alertNotificationSettings = getAlertNotificationSettings(config, ruleMetadata.defaultAction)

    val metadata = SystemAlertMetadata(ruleMetadata.name, alertSeverity, alertNotificationSettings)
    // Remediation info is always None here, and the trailing map argument is always empty.
    val alert = SystemAlert(deviceId, ruleMetadata.name, alertSeverity, Some(ruleMetadata.friendlyName),
      subHeadline, description, remediationInfo = None, alertItems = items, Map.empty)

    // Cooldown and update-only are both off, and no configuration set is passed. The caller's
    // earlySymptomConfig is forwarded unchanged.
    alertService.openAlert(alert, metadata, None, evaluationTime, enableCooldown = false,
      updateOnly = false, earlySymptomConfig)
  }

  private def buildSuspendedAlertItems(overUtilization: Set[HighResourceUtilization],
                                       failures: Set[ResourceMetricCollectionFailure]): Map[String, Set[IssueItem]] = {
    // Each over-utilization becomes an item keyed by resource name. For example, ("CPU", 95, 80)
    // reads "CPU should be under 80. Current: 95".
    val overutilizationItems = overUtilization.map { case HighResourceUtilization(resourceName, value, threshold) =>
      IssueItem(generator.generateKey(Seq(resourceName)), resourceName, s"$resourceName should be under $threshold. Current: $value", AlertEvidence())
    }

    val commandFailureItems = failures.map { case ResourceMetricCollectionFailure(resourceName, value) =>
      // The failure duration is shown as whole minutes via toMinutes, and the item is keyed by the
      // resource name as above.
      IssueItem(generator.generateKey(Seq(resourceName)), resourceName, s"Unable to collect $resourceName for ${value.toMinutes} minutes", AlertEvidence())
    }

    // Both sets are unioned under one group, so an empty input on both sides yields that group
    // with no items.
    Map(SystemAlertService.SUSPEND_REASONS -> (overutilizationItems ++ commandFailureItems))
  }

  /**
   * The configured value wins only when a config exists and contains the ALERT_SEVERITY_SETTING
   * parameter. That value is converted with asEnumValue to AlertSeverity; otherwise the rule
   * default is returned.
   */
  private def getAlertSeverity(config: Option[RuleConfigurationSet], defaultValue: AlertSeverity): AlertSeverity = {
    if (config.isDefined)
      config.get.parameters.get(SystemAlertService.ALERT_SEVERITY)
        .map(_.asEnumValue(classOf[AlertSeverity])).getOrElse(defaultValue)
    else defaultValue
  }

  /**
   * Same fallback scheme as getAlertSeverity, reading ALERT_SETTING and converting it with
   * asAlertNotificationSettings.
   */
  private def getAlertNotificationSettings(config: Option[RuleConfigurationSet], defaultValue: AlertNotificationSettings): AlertNotificationSettings = {
    if (config.isDefined)
      config.get.parameters.get(SystemAlertService.ALERT_NOTIFICATION_SETTINGS)
        .map(_.asAlertNotificationSettings).getOrElse(defaultValue)
    else defaultValue
  }

  private def buildF2CAlertItems(reportCard: InterrogationReportCard): Map[String, Set[IssueItem]] = {
    // Missing tags are the required ones absent from the device's tag keys. For example, required
    // {A, B} with device tags {A} gives {B}. The set is computed even when the connection check
    // decides the item.
    val missingTags = GlobalTags.requiredTagsToInterrogationSuccess -- reportCard.deviceInfo.tags.keySet
    val item =
      // Precedence matters: a failed connection is reported first, missing tags only if some
      // connection succeeded, and an unrecognized device only when neither applies.
      if (reportCard.wasAnyConnectionEstablished == false) {
        IssueItem(generator.generateKey(Seq("No connections found")),
          "Could not connect", "daldatix was unable to connect to the device. Please check the network connectivity, routing tables and firewall rules affecting the communication.",
          AlertEvidence())
      }
      else if (missingTags.nonEmpty) {
        IssueItem(generator.generateKey(Seq("No required tags found")),
          "Some of required tags were not found.",
          s"Required tags: ${GlobalTags.requiredTagsToInterrogationSuccess.mkString(", ")}. Missing: ${missingTags.mkString(", ")}.",
          AlertEvidence())
      } else {
        IssueItem(generator.generateKey(Seq("daldatix cant discover")),
          "A supported device was not found.", "daldatix didn't recognize the device as a supported device.",
          AlertEvidence())
      }

    // This second item is always added, even when no failures exist and its text is empty.
    val informationItem = IssueItem(generator.generateKey(Seq("Interrogation failures information")),
      "Information", generateFailureInformation(reportCard), AlertEvidence())

    Map("Errors" -> Set(item, informationItem))
  }

  private def generateFailureInformation(card: InterrogationReportCard): String = {
    // only failed results contribute to the information text
    val messages =
      // Only InterrogationReportCardFailure results contribute. Each one contributes its command
      // name and message on separate lines, in the order of card.result.
      card.result.collect {
        case failure: InterrogationReportCardFailure => s"${failure.commandName}:\n${failure.message}"
      }
    // Entries are joined by newlines, so a card without failures yields an empty string.
    messages.mkString("\n")
  }

  /**
   * Differs from openAlert in four ways: there is never a sub-headline, the description is always
   * the rule's, remediation info is passed through, and early-symptom handling is fixed to
   * disabled.
   */
  private def openAlertWithReplacingItems(deviceId: String, alertItems: Map[String, Set[IssueItem]],
                                          timestamp: Long, ruleMetadata: RuleMetadata, remediationInfo: Option[String] = None): Unit = {
    val config = configurationSetService.getFirstConfig(ruleMetadata.name)
    val alertSeverity = getAlertSeverity(config, ruleMetadata.defaultSeverity)
    val alertNotificationSettings = getAlertNotificationSettings(config, ruleMetadata.defaultAction)

    val metadata = SystemAlertMetadata(ruleMetadata.name, alertSeverity, alertNotificationSettings)
    val alert = SystemAlert(deviceId, ruleMetadata.name, alertSeverity, Some(ruleMetadata.friendlyName),
      None, Some(ruleMetadata.description), remediationInfo, alertItems = alertItems, Map.empty)

    // The device ID is passed to AlertService separately as well as inside the alert.
    alertService.openAlertWithReplacingItems(alert, metadata, deviceId, timestamp, ConfigurationService.DisabledEarlySymptomConfig)
  }

  private def openServerResourceAlert(ruleId: String, deviceId: String, evaluationTime: Long,
                                      title: String, header: String, content: String): Unit = {
    // Items are built before the rule lookup, so a key is generated even when the rule is absent.
    // The single group is named after the title.
    val items = Map(title -> Set(IssueItem(generator.generateKey(Seq(title)), header, content, AlertEvidence())))
    rulesDao.get(ruleId).foreach { rule =>
      openAlert(deviceId, rule.metadata, None, Some(rule.metadata.description), evaluationTime,
        configurationService.getEarlySymptomConfig, items)
    }
  }

  /**
   * Metadata is built exactly as in the openers, so resolution uses the same configured severity
   * and notification settings the alert was opened with.
   */
  private def resolveAndAcknowledgeAlert(deviceId: String, timestamp: Long, ruleMetadata: RuleMetadata) = {
    val config = configurationSetService.getFirstConfig(ruleMetadata.name)
    val alertSeverity = getAlertSeverity(config, ruleMetadata.defaultSeverity)
    val alertNotificationSettings = getAlertNotificationSettings(config, ruleMetadata.defaultAction)
    val metadata = SystemAlertMetadata(ruleMetadata.name, alertSeverity, alertNotificationSettings)

    // No configuration set is passed; only the device ID, metadata and timestamp identify the
    // resolution.
    alertService.resolveAndAcknowledgeAlert(deviceId, metadata, configurationSet = None, timestamp)
  }

  private def resolveAlertOrEnterCooldown(deviceId: String, timestamp: Long, ruleMetadata: RuleMetadata) = {
    val config = configurationSetService.getFirstConfig(ruleMetadata.name)
    val alertSeverity = getAlertSeverity(config, ruleMetadata.defaultSeverity)
    val alertNotificationSettings = getAlertNotificationSettings(config, ruleMetadata.defaultAction)
    val metadata = SystemAlertMetadata(ruleMetadata.name, alertSeverity, alertNotificationSettings)

    // With cacheIfResolved and enableCooldown both false, no cooldown is requested from
    // AlertService for these alerts.
    alertService.resolveAlertOrEnterCooldown(deviceId, metadata, configuration = None, timestamp,
      cacheIfResolved = false, enableCooldown = false)
  }

  private def resolvewithThreshold(deviceId: String, timestamp: Long, ruleMetadata: RuleMetadata) = {
    val config = configurationSetService.getFirstConfig(ruleMetadata.name)
    val alertSeverity = getAlertSeverity(config, ruleMetadata.defaultSeverity)
    val alertNotificationSettings = getAlertNotificationSettings(config, ruleMetadata.defaultAction)
    val metadata = SystemAlertMetadata(ruleMetadata.name, alertSeverity, alertNotificationSettings)

    // Same metadata construction as the other resolvers, but routed to
    // AlertService.resolveAlertWithThreshold.
    alertService.resolveAlertWithThreshold(deviceId, metadata, configurationSet = None, timestamp)
  }
}

/**
 * Holds the parameter names read from rule configuration sets and the format strings for licence
 * messages.
 */
object SystemAlertService {
  /**
   * Group name under which buildSuspendedAlertItems puts every suspension reason.
   */
  val SUSPEND_REASONS = "Reason For Suspension"
  /**
   * Parameter key read by getAlertSeverity from the first configuration set.
   */
  val ALERT_SEVERITY = "ALERT_SEVERITY_SETTING"
  /**
   * Parameter key read by getAlertNotificationSettings from the first configuration set.
   */
  val ALERT_NOTIFICATION_SETTINGS = "ALERT_SETTING"

  // message formats
  private val DALDATIX_LICENSE_CAPACITY_SUBHEADLINE = "%d / %d enterprise. %d /  %d  chassis."
  /**
   * Four %d slots, filled in the same order as the sub-headline.
   */
  private val DALDATIX_LICENSE_CAPACITY_REACHED_DESCRIPTION =
    "The daldatix license capacity has been reached: %d / %d enterprise. %d / %d chassis."
  private val DALDATIX_LICENSE_NEAR_CAPACITY_LIMIT_DESCRIPTION =
    "The daldatix license is near capacity limit: %d / %d enterprise. %d / %d chassis."
  /**
   * The single %s receives the FULL localized expiry date.
   */
  private val DALDATIX_LICENSE_HAS_EXPIRED_DESCRIPTION = "the daldatix license has expired on %s"
  private val DALDATIX_LICENSE_NEAR_EXPIRATION_DESCRIPTION = "the daldatix license expires on %s"
}
