package com.daldatix.server.monitor

/**
 * Contains the resource metrics collected from the server
 *
 * @param cpuUsagePercent         - The percent of the CPU that is being used at the moment.
 * @param memoryUsagePercent      - The percent of the memory that is being used at the moment.
 * @param diskUsagePercent        - The percent of the hard-drive that is being used at the moment.
 * @param diskAvailableGb         - The available space on the hard-drive, in GB.
 * @param isDnsConfigured         - Is DNS configured on this machine.
 * @param isNtpConfigured         - Is NTP configured on this machine.
 */
case class ServerResourceMonitorMetrics(
  cpuUsagePercent:    Option[Double],
  memoryUsagePercent: Option[Double],
  diskUsagePercent:   Option[Double],
  diskAvailableGb:    Option[Double],
  isDnsConfigured:    Option[Boolean],
  isNtpConfigured:    Option[Boolean])
