/*
 * Builds the set of device configuration parameters, each a DeviceConfigurationParameter whose
 * type argument is inferred from its default value. The companion's apply loads the application
 * configuration, narrows it to the section named by Bootstrap.APPLICATION_NAME and passes it to
 * the class. The class uses that configuration only to read the two resource-test threshold
 * defaults; every other default is a literal in the code. All parameters are vals, so they are
 * created once, in declaration order, when an instance is constructed. Any configuration lookup
 * failure therefore surfaces at that moment.
 */
package com.daldatix.server.devices.parameters

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.server.Bootstrap
import com.daldatix.utils.common.boot.config.TypesafeConfiguration

object DeviceParameters {
  def apply() = {
    // ConfigFactory.load reads the application configuration on each call. getConfig throws a
    // ConfigException if no section with the application name exists, so apply fails rather than
    // returning parameters with missing defaults.
    val config = com.typesafe.config.ConfigFactory.load().getConfig(Bootstrap.APPLICATION_NAME)
    new DeviceParameters(TypesafeConfiguration(config))
  }
}

/**
 * Encapsulates the device configuration parameters
 */
class DeviceParameters(configuration: TypesafeConfiguration) {
  /**
   * Boolean parameter that defaults to false, so the resource usage check stays active unless a
   * device sets it.
   */
  val overrideResourceTestParam = DeviceConfigurationParameter(
    "Troubleshooting",
    "Override_Resource_Test",
    "Override Resource Test",
    "During normal monitoring of this device, daldatix will monitor its resource usage to ensure it is at normal levels. When critical levels are reached, daldatix will slow down its monitoring operations. By checking this option you will override this mechanism and daldatix will no longer monitor the resource usage on this device as a safety mechanism.",
    false
  )

  /**
   * The default comes from device-configuration-defaults.backoff-cpu-threshold in the
   * configuration passed in, which makes the type argument Double. getDouble throws during
   * construction if that key is absent or not numeric.
   */
  val resourceTestMaxCpuParam = DeviceConfigurationParameter(
    "Troubleshooting",
    "Resource_Test_CriticalCPU_Threshold",
    "Resource Test Critical CPU Usage Threshold",
    "During normal monitoring of this device, daldatix will monitor its resource usage to ensure it is at normal levels. When critical levels are reached, daldatix will slow down its monitoring operations. The value set in this parameter defines the critical level of CPU usage that triggers this mechanism.",
    TypesafeConfiguration.toUnderlyingConfig(configuration).getDouble("device-configuration-defaults.backoff-cpu-threshold")
  )

  /**
   * Uses the same lookup as the CPU threshold, reading backoff-memory-threshold instead. A missing
   * key makes the constructor throw before any later parameter is created.
   */
  val resourceTestMaxMemoryParam = DeviceConfigurationParameter(
    "Troubleshooting",
    "Resource_Test_CriticalMemory_Threshold",
    "Resource Test Critical Memory Usage Threshold",
    "During normal monitoring of this device, daldatix will monitor its resource usage to ensure it is at normal levels. When critical levels are reached, daldatix will slow down its monitoring operations. The value set in this parameter defines the critical level of Memory usage that triggers this mechanism.",
    TypesafeConfiguration.toUnderlyingConfig(configuration).getDouble("device-configuration-defaults.backoff-memory-threshold")
  )

  /**
   * String parameters for SSH credentials; the type is inferred as String from the literal
   * default.
   */
  val usernameParameter = DeviceConfigurationParameter(
    "Connectivity",
    "SSH_Username",
    "SSH Username",
    "The username to use to login to the device via SSH.",
    "")

  val passwordParameter = DeviceConfigurationParameter(
    "Connectivity",
    "SSH_Password",
    "SSH Password",
    "The password to use to login to the device via SSH.",
    "")

  val keyParameter = DeviceConfigurationParameter(
    "Connectivity",
    "SSH_Private_Key",
    "SSH Private Key",
    "The private key to use to login to the device via SSH.",
    "")

  /**
   * The description interpolates keyParameter, so this val must stay below it. Vals initialize in
   * declaration order, and an uninitialized keyParameter read here would be null and throw a
   * NullPointerException.
   */
  val keyPassphraseParameter = DeviceConfigurationParameter(
    "Connectivity",
    "SSH_Private_Key_Passphrase",
    "SSH Private Key Passphrase",
    s"""The passphrase for "${keyParameter.parameterFriendlyName}". Required only if the private key is encrypted.""",
    "")

  /**
   * TimeSpan parameters: the connection wait defaults to two minutes, and the retry delay below
   * defaults to five minutes.
   */
  val connectionTimeoutParameter = DeviceConfigurationParameter(
    "Connectivity",
    "SSH_Connection_Timeout",
    "SSH Connection Timeout",
    "The maximum amount of time to wait when connecting to the device via SSH before deciding it is not responding.",
    TimeSpan.fromMinutes(2))

  val reconnectionTimeoutParameter = DeviceConfigurationParameter(
    "Connectivity",
    "SSH_Reconnection_Timeout",
    "SSH Connection Restablishment Timeout",
    "The time to wait after an SSH connection attempt has failed before attempting to connect again. This is done in order allow sufficient time for the administrator to resolve any issues after a connection attempt has failed and ensures the monitored device will not be overloaded with connection attempts.",
    TimeSpan.fromMinutes(5))

  val approvedHostkeyParameter = DeviceConfigurationParameter(
    "Connectivity",
    "SSH_Approved_Hostkey",
    "Approved Host Key",
    "When connecting to an SSH server a host key is presented allowing the client to determine whether the SSH server it is connecting to is the real one or not. At any point only one host key is approved for use.",
    "")

  /**
   * Int parameter defaulting to one concurrent session.
   */
  val sshMaxCountParameter = DeviceConfigurationParameter(
    "Connectivity",
    "SSH_Session_Count_ENUM_3",
    "Max SSH Session Count",
    "The maximum number of concurrent SSH sessions allowed to this machine. The lower the number, the longer it will take for a certain issue to be identified and alerted upon.",
    1
  )

  /**
   * The type argument is given explicitly as String, which matches what inference would produce
   * from the literal default.
   */
  val tempLocationParam = DeviceConfigurationParameter[String](
    "Paths",
    "Temp_Directory_Path2",
    "Location for Temporary Files on Device",
    "During various processes (such as backup creation), files are first saved locally on the device and are then fetched to the daldatix device. Temporary files are deleted from the server once the process is complete.",
    "/var/tmp")

  val privPasswordParam = DeviceConfigurationParameter(
    "Connectivity",
    "priv_password",
    "Privileged Mode Password", "daldatix requires privileged mode access credentials to monitor this device.", "")

  /**
   * Port parameters are Int, defaulting to 22, 80 and 443 for SSH, HTTP and HTTPS respectively.
   */
  val sshPortParameter = DeviceConfigurationParameter(
    "Connectivity",
    "SSH_Port",
    "SSH Port",
    "The port on which the SSH server is running.",
    22)

  val httpPortParameter = DeviceConfigurationParameter(
    "Connectivity",
    "HTTP_Port",
    "HTTP Port",
    "The port on which the HTTP server is running.",
    80)

  val httpsPortParameter = DeviceConfigurationParameter(
    "Connectivity",
    "HTTPS_Port",
    "HTTPS Port",
    "The port on which the HTTPS server is running.",
    443)

  /**
   * Boolean parameter that defaults to true, so the ping requirement applies unless turned off.
   */
  val requirePingParameter = DeviceConfigurationParameter(
    "Connectivity",
    "Ping",
    "Require Ping Response for Alive Checks",
    "When used, this will enforce a requirement for a device to answer ICMP ECHO and TCP port 7 (echo port) to be considered alive.",
    true)

  val unixSuPasswordParam = DeviceConfigurationParameter(
    "Connectivity",
    "unix_su_password",
    "Unix su password", "daldatix requires unix su credentials to monitor this device.", "")

  val apiKeyParam = DeviceConfigurationParameter(
    "Connectivity",
    "PanosApiKey",
    "API Key", "daldatix requires API key to monitor this device.", "")

  val readCommunityParameter = DeviceConfigurationParameter(
    "Connectivity",
    "SNMP_Read_Community",
    "SNMP Read Community",
    "The community to use to read information from the device.",
    "")

  /**
   * Int parameter whose default, 161, is the standard SNMP UDP port.
   */
  val snmpPortParameter = DeviceConfigurationParameter(
    "Connectivity",
    "SNMP_UDP_Port",
    "SNMP UDP Port",
    "The UDP port to connect to on the remote device.",
    161
  )
}
