/*
 * Collects the fixed set of per-device rules from the core, cross-vendor and vendor-specific rule
 * packages into one Set returned by create. The list is written out by hand, so a new per-device
 * rule takes effect only once its constructor call is added here.
 */
package com.daldatix.server.rules.manager.factory

import com.daldatix.server.rules.library.PerDeviceRule
import com.daldatix.server.rules.library.checkpoint._
import com.daldatix.server.rules.library.core._
import com.daldatix.server.rules.library.crossvendor._
import com.daldatix.server.rules.library.fortinet.{FortinetLogServiceHasExpired, FortinetLogServiceWillExpire}
import com.daldatix.server.rules.library.paloalto._
import org.slf4j.LoggerFactory

/**
 * This class is responsible for providing all the [[com.daldatix.server.rules.library.PerDeviceRule]] objects used by the system
 *
 */
class StaticRuleFactory {
  private val logger = LoggerFactory.getLogger(classOf[StaticRuleFactory])

  /**
   * Constructs new rule objects on every call rather than caching them, so each caller gets its
   * own instances, and any state held inside a rule is not shared between two results of create.
   */
  def create(): Set[PerDeviceRule] = {
    // Because the result is a Set, entries that compare equal are kept only once. Its iteration
    // order does not follow the order written below, so code using the result should not depend on
    // which rule comes first.
    Set(
      new ClusterXLInsufficientNicsVsxRule,
      new FirewallKernelLimitNoVsxRule,
      new FirewallKernelLimitVsxRule,
      new KernelMemoryHighNoVsxRule,
      new KernelMemoryHighVsxRule,
      new VirtualMemoryHighVsxRule,
      new BondSlavesInUseInsufficientRule,
      new ConcurrentConnectionsUsageVsxRule,
      new ConcurrentConnectionsUsageNoVsxRule,
      new HighLoadAverageRule,
      new HighDiskSpaceUsageRule,
      new HighPerCoreCpuUsageRule,
      new HighZombieCountRule,
      new PimNeighborIsDownRule,
      new PortIsDownRule,
      new PermanentOrMonitoredVpnTunnelIsDownRule,
      new LicenseWillExpireRule,
      new LicenseHasExpiredRule,
      new LogsDiscardedRule,
      new ClusterConfigNotSyncedRule,
      new UrlCloudNotConnectedRule(),
      new UserIdAgentDownRule(),
      new TsAgentDownRule(),
      new ClockOffRule,
      new HostMissingRule(),
      new ClusterPreemptionEnabledRule,
      new ConfigChangeOnStandbyMemberRule(),
      new ClusterXLTooManySyncNicsNoVsxRule(),
      new ClusterXLTooManySyncNicsVsxRule(),
      new SmartEventLogHandlingRule(),
      new DnsServerTooSlowRule(),
      new NextHopRouterInaccessibleRule(),
      new TlsComplianceRule(),
      new NoRxOnHAInterfaceRule(),
      new GeoIPDatabaseTooOldRule(),
      new PanwAppPackageNotUpdatedRule,
      new PanwAVPackageNotUpdatedRule,
      new StaticArpEmptyRule(),
      new CrossVendorConfigurationComplianceCheckRule(),
      new SyslogServersInUseComplianceCheckRule(),
      new OddDnsResponseTimeRule(),
      new BgpDropDetectionRule(),
      new FortinetLogServiceHasExpired,
      new FortinetLogServiceWillExpire,
      new AppPackageNotUpdatedRule(),
      new BgpDropDetectionRule(),
      new CrossVendorCoreDumpCreatedRule,
      new CrossVendorContractWillExpireRule,
      new CrossVendorContractHasExpiredRule,
      new CrossVendorCertificateWillExpireRule,
      new CrossVendorCertificateHasExpiredRule,
      new NumberOfIdentityAwarenessUsersTooLowRule,
      new CrossVendorRepeatedFailedLoginAttempts()
    )
  }
}
