/*
 * Supplies the fixed group of system-level rules as one Set. These cover device communication and
 * monitoring, server resource and configuration checks, licence state and canceled remote
 * commands.
 */
package com.daldatix.server.rules.manager.factory

import com.daldatix.server.rules.library.system._

/**
 * This class is responsible for providing all the [[com.daldatix.server.rules.library.system.SystemRule]] objects used by the system
 *
 */
class SystemRuleFactory {

  /**
   * Builds fresh instances on every call. A new system rule takes effect only once its constructor
   * is added to this Set.
   */
  def create(): Set[SystemRule] = {
    Set(
      new DeviceFailedToCommunicateRule(),
      new DeviceNotRespondingRule(),
      new DeviceNotificationRule(),
      new DeviceMonitoringSuspendedRule(),
      new ServerCpuUsageRule(),
      new ServerMemoryUsageRule(),
      new ServerDiskUsageRule(),
      new ServerAvailableDiskRule(),
      new ServerDnsConfigurationRule(),
      new ServerNtpConfigurationRule(),
      new LicenseNearExpirationRule(),
      new LicenseNearCapacityRule(),
      new LicenseExpiredRule(),
      new LicenseCapacityExhaustedRule(),
      new CommandRemotesCanceledRule()
    )
  }
}
