/*
 * Samples CPU, memory, disk usage, free disk space, DNS status and, when enabled, NTP status
 * through ResourceMonitorCommands. For each reading it opens or resolves the matching alert in
 * SystemAlertService, using thresholds loaded from configuration at construction. execute runs all
 * six checks with one shared timestamp and stores the results as a ServerResourceMonitorMetrics,
 * which getLatestMetrics hands back. Each check catches its own exceptions, so a failing command
 * yields None for that field and the remaining checks still run. latestMetrics is the only mutable
 * state, and each execute call replaces it whole.
 */
package com.daldatix.server.monitor

import com.daldatix.server.alerts.SystemAlertService
import com.daldatix.server.backup.device.BackupGateway
import com.daldatix.utils.common.boot.config.ConfigLoader.doubleLoader
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.typesafe.scalalogging.StrictLogging
import org.joda.time.DateTime


class ServerResourceMonitor(configurationManager: TypesafeConfiguration,
                            daldatixServerDeviceId: String,
                            backupGateway: BackupGateway,
                            systemAlertService: SystemAlertService,
                            commands: ResourceMonitorCommands) extends StrictLogging {
  /**
   * Thresholds are read once here, so configuration changes after construction take effect only on
   * a new instance. CPU and memory limits are read as Double, while the two disk limits are read
   * as Long and widened to Double.
   */
  private val cpuUsageThreshold = configurationManager.get[Double](ServerResourceMonitor.CPU_USAGE_THRESHOLD_KEY)
  private val memoryUsageThreshold = configurationManager.get[Double](ServerResourceMonitor.MEMORY_USAGE_THRESHOLD_KEY)
  private val diskUsagePercentageThreshold = configurationManager.getLong(ServerResourceMonitor.DISK_USAGE_PERCENTAGE_THRESHOLD_KEY).toDouble
  private val availableDiskGbThreshold = configurationManager.getLong(ServerResourceMonitor.AVAILABLE_DISK_GB_THRESHOLD_KEY).toDouble
  private val lowDiskDisableBackupFeatureFlag = configurationManager.getBoolean(ServerResourceMonitor.LOW_DISK_DISABLE_BACKUP_FEATURE_FLAG_Key)
  private val enableNtpCheck = configurationManager.getBoolean(ServerResourceMonitor.ENABLE_NTP_CHECK_FEATURE_FLAG_KEY)

  /**
   * Stays at its default of null until the first execute call, so getLatestMetrics returns null
   * before then.
   */
  private var latestMetrics: ServerResourceMonitorMetrics = _

  def execute(): Unit = {
    // One timestamp is taken before the checks, so every alert opened or resolved in this run
    // carries the same time, even though the commands run one after another in field order.
    val now = DateTime.now().getMillis

    latestMetrics = ServerResourceMonitorMetrics(
      cpuUsagePercent = checkCpuUsage(now),
      memoryUsagePercent = checkMemoryUsage(now),
      diskUsagePercent = checkDiskUsage(now),
      diskAvailableGb = checkAvailableDisk(now),
      isDnsConfigured = checkDnsConfiguration(now),
      isNtpConfigured = checkNtpConfiguration(now)
    )
  }

  def getLatestMetrics(): ServerResourceMonitorMetrics = {
    latestMetrics
  }

  /**
   * Opens the CPU alert only when the load is strictly above the threshold: with a threshold of
   * 80.0, a reading of 80.0 resolves and 80.5 opens with that value. The reading is returned
   * whichever alert call was made.
   */
  private def checkCpuUsage(time: Long): Option[Double] = {
    try {
      val cpuUsage = commands.cpuLoad()

      if (cpuUsage > cpuUsageThreshold) {
        systemAlertService.openServerCpuUsageAlert(daldatixServerDeviceId, time, cpuUsage)
      } else {
        systemAlertService.resolveServerCpuUsageAlert(daldatixServerDeviceId, time)
      }

      Some(cpuUsage)
    } catch {
      // Any exception from the command or from the open and resolve calls lands here. The
      // resolveWithThreshold variant is called instead, the failure is logged at info, and None
      // marks the field as not collected.
      case e: Exception =>
        systemAlertService.resolveWithThresholdServerCpuUsageAlert(daldatixServerDeviceId, time)
        logger.info(s"Failed to collect metrics for CPU usage, error = ${e.getMessage}", e)
        None
    }
  }

  /**
   * Uses the same rule as the CPU check, opening strictly above the memory threshold and resolving
   * otherwise.
   */
  private def checkMemoryUsage(time: Long): Option[Double] = {
    try {
      val memoryUsage = commands.memoryUsage()

      if (memoryUsage > memoryUsageThreshold) {
        systemAlertService.openServerMemoryUsageAlert(daldatixServerDeviceId, time, memoryUsage)
      } else {
        systemAlertService.resolveServerMemoryUsageAlert(daldatixServerDeviceId, time)
      }

      Some(memoryUsage)
    } catch {
      case e: Exception =>
        systemAlertService.resolveWithThresholdServerMemoryUsageAlert(daldatixServerDeviceId, time)
        logger.info(s"Failed to collect metrics for Memory usage, error = ${e.getMessage}", e)
        None
    }
  }

  /**
   * Compares against a threshold read as a whole number; with 90 configured, 90.1 opens the alert
   * and 90.0 resolves it.
   */
  private def checkDiskUsage(time: Long): Option[Double] = {
    try {
      val diskUsagePercentage = commands.diskUsagePercentage()

      if (diskUsagePercentage > diskUsagePercentageThreshold) {
        systemAlertService.openServerDiskUsageAlert(daldatixServerDeviceId, time, diskUsagePercentage)
      } else {
        systemAlertService.resolveServerDiskUsageAlert(daldatixServerDeviceId, time)
      }

      Some(diskUsagePercentage)
    } catch {
      case e: Exception =>
        systemAlertService.resolveWithThresholdServerDiskUsageAlert(daldatixServerDeviceId, time)
        logger.info(s"Failed to collect metrics for Disk usage, error = ${e.getMessage}", e)
        None
    }
  }

  /**
   * The comparison is inverted here, because the alert opens when free space falls strictly below
   * the threshold. With 10 configured, 9.5 GB opens the alert and 10.0 resolves it.
   */
  private def checkAvailableDisk(time: Long): Option[Double] = {
    try {
      val availableDiskGb = commands.availableDiskGb()

      if (availableDiskGb < availableDiskGbThreshold) {
        systemAlertService.openServerAvailableDiskAlert(daldatixServerDeviceId, time, availableDiskGb)
      } else {
        systemAlertService.resolveServerAvailableDiskAlert(daldatixServerDeviceId, time)
      }

      Some(availableDiskGb)
    } catch {
      case e: Exception =>
        systemAlertService.resolveWithThresholdServerAvailableDiskAlert(daldatixServerDeviceId, time)
        logger.info(s"Failed to collect metrics for available disk(Gb), error = ${e.getMessage}", e)
        None
    }
  }

  /**
   * Opens the alert when DNS is reported as not configured and resolves it when it is, then
   * returns that boolean.
   */
  private def checkDnsConfiguration(time: Long): Option[Boolean] = {
    try {
      val isDNSConfigured = commands.isDNSConfigured()

      if (!isDNSConfigured) {
        systemAlertService.openServerDnsConfigurationAlert(daldatixServerDeviceId, time)
      } else {
        systemAlertService.resolveServerDnsConfigurationAlert(daldatixServerDeviceId, time)
      }

      Some(isDNSConfigured)
    } catch {
      case e: Exception =>
        systemAlertService.resolveWithThresholdServerDnsConfigurationAlert(daldatixServerDeviceId, time)
        logger.info(s"Failed to collect metrics for DNS configured, error = ${e.getMessage}", e)
        None
    }
  }

  private def checkNtpConfiguration(time: Long): Option[Boolean] = {
    // With the flag off, neither the command nor any alert method runs, so an NTP alert opened
    // earlier stays as it is and the field is None.
    if (!enableNtpCheck) {
      None
    } else {
      try {
        val isNTPConfigured = commands.isNTPConfigured()

        if (!isNTPConfigured) {
          systemAlertService.openServerNtpConfigurationAlert(daldatixServerDeviceId, time)
        } else {
          systemAlertService.resolveServerNtpConfigurationAlert(daldatixServerDeviceId, time)
        }

        Some(isNTPConfigured)

      } catch {
        case e: Exception =>
          systemAlertService.resolveWithThresholdServerNtpConfigurationAlert(daldatixServerDeviceId, time)
          logger.info(s"Failed to collect metrics for NTP configured, error = ${e.getMessage}", e)
          None
      }
    }
  }
}

object ServerResourceMonitor {
  /**
   * These are the configuration paths read by the constructor; the two feature-flag keys hold
   * booleans and the rest hold numeric thresholds.
   */
  val CPU_USAGE_THRESHOLD_KEY = "resource-monitor-threshold.cpu-usage"
  val MEMORY_USAGE_THRESHOLD_KEY = "resource-monitor-threshold.memory-usage"
  val DISK_USAGE_PERCENTAGE_THRESHOLD_KEY = "resource-monitor-threshold.disk-usage-percentage"
  val AVAILABLE_DISK_GB_THRESHOLD_KEY = "resource-monitor-threshold.available-disk-gb"
  val LOW_DISK_DISABLE_BACKUP_FEATURE_FLAG_Key = "feature-flag.low-disk-disable-backup"
  val ENABLE_NTP_CHECK_FEATURE_FLAG_KEY = "feature-flag.enable-ntp-check"

  val CPU_USAGE = "daldatix_server_cpu_usage"
  val MEMORY_USAGE = "daldatix_server_memory_usage"
  val DISK_USAGE_PERCENTAGE = "daldatix_server_disk_usage_percentage"
  val AVAILABLE_DISK_GB = "daldatix_server_available_disk_gb"
  val DNS_CONFIGURATION = "daldatix_server_dns_server_configuration"
  val NTP_CONFIGURATION = "daldatix_server_ntp_server_configuration"
}
