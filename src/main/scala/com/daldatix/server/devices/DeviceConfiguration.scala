/*
 * Gives typed read and write access to one device's settings, split into views for resource tests,
 * SSH, HTTP and HTTPS ports, SNMP and other values. DeviceConfiguration builds each view from the
 * same device id, ConfigPropertyFactory and DeviceParameters. Every view extends it, so any view
 * can also build the others. Each getter asks the factory for a typed property under a parameter's
 * name and falls back to that parameter's defaultValue when the Option is empty. Each setter hands
 * the device id, the name and the value to setProperty. The views keep no state of their own and
 * only pass calls through to the shared factory.
 */
package com.daldatix.server.devices

import com.daldatix.server.devices.parameters.{DeviceConfigurationParameter, DeviceParameters}
import com.daldatix.server.management.config.ConfigPropertyFactory
import org.joda.time.Duration

/**
  * this value encapsulates the device's parameters with an easy to use basic interface.
  */
class DeviceConfiguration(deviceId: String, configFactory: ConfigPropertyFactory, deviceParameters: DeviceParameters) {
  /**
   * Each call builds a new view rather than reusing one; the view constructors shown only pass the
   * three arguments on to DeviceConfiguration.
   */
  def resourceTestConfiguration(): ResourceTestConfiguration =
    new ResourceTestConfiguration(deviceId, configFactory, deviceParameters)
  def sshConfiguration(): SshConfiguration = new SshConfiguration(deviceId, configFactory, deviceParameters)
  def miscConfiguration(): MiscConfiguration = new MiscConfiguration(deviceId, configFactory, deviceParameters)
  def snmpConfiguration(): SnmpConfiguration = new SnmpConfiguration(deviceId, configFactory, deviceParameters)
  /**
   * HTTP and HTTPS share HttpConfiguration and differ only in the port parameter passed in, so
   * httpConfiguration() reads and writes httpPortParameter while httpsConfiguration() reads and
   * writes httpsPortParameter.
   */
  def httpConfiguration(): HttpConfiguration =
    new HttpConfiguration(deviceId, configFactory, deviceParameters, deviceParameters.httpPortParameter)
  def httpsConfiguration(): HttpConfiguration =
    new HttpConfiguration(deviceId, configFactory, deviceParameters, deviceParameters.httpsPortParameter)
}

/**
 * Reads fall back to each DeviceConfigurationParameter's defaultValue whenever the factory returns
 * None, for example when nothing was ever stored under that name.
 */
class ResourceTestConfiguration(deviceId: String, configFactory: ConfigPropertyFactory, deviceParameters: DeviceParameters)
    extends DeviceConfiguration(deviceId, configFactory, deviceParameters) {

  def overrideResourceTestParam(): Boolean =
    configFactory
      .getBooleanProperty(deviceParameters.overrideResourceTestParam.parameterName)
      .getOrElse(deviceParameters.overrideResourceTestParam.defaultValue)

  /**
   * The flag is stored as text, so passing true writes the string true under deviceId and the
   * parameter's name.
   */
  def setOverrideResourceTestParam(shouldOverride: Boolean) =
    configFactory.setProperty(
      deviceId,
      deviceParameters.overrideResourceTestParam.parameterName,
      shouldOverride.toString)

  def resourceTestMaxCpuParam(): Double =
    configFactory
      .getDoubleProperty(deviceParameters.resourceTestMaxCpuParam.parameterName)
      .getOrElse(deviceParameters.resourceTestMaxCpuParam.defaultValue)

  /**
   * Double.toString is used, so 0.75 is written as 0.75, while very small or large values take
   * exponent form such as 1.0E-4.
   */
  def setResourceTestMaxCpuParam(maxCpu: Double) =
    configFactory.setProperty(deviceId, deviceParameters.resourceTestMaxCpuParam.parameterName, maxCpu.toString)

  def resourceTestMaxMemoryParam(): Double =
    configFactory
      .getDoubleProperty(deviceParameters.resourceTestMaxMemoryParam.parameterName)
      .getOrElse(deviceParameters.resourceTestMaxMemoryParam.defaultValue)

  def setResourceTestMaxMemoryParam(maxMemory: Double) =
    configFactory.setProperty(deviceId, deviceParameters.resourceTestMaxMemoryParam.parameterName, maxMemory.toString)

}

/**
 * Groups the SSH port, credentials, key and passphrase, timeouts, approved host key and session
 * limit, each read with the same default fallback as the other views.
 */
class SshConfiguration(deviceId: String, configFactory: ConfigPropertyFactory, deviceParameters: DeviceParameters)
    extends DeviceConfiguration(deviceId, configFactory, deviceParameters) {

  def sshPortParameter(): Int =
    configFactory
      .getIntegerProperty(deviceParameters.sshPortParameter.parameterName)
      .getOrElse(deviceParameters.sshPortParameter.defaultValue)

  /**
   * Unlike most setters here, the port goes to setProperty as an Int rather than as text, so which
   * setProperty overload handles it is decided by ConfigPropertyFactory.
   */
  def setSshPortParameter(port: Int) =
    configFactory.setProperty(deviceId, deviceParameters.sshPortParameter.parameterName, port)

  def usernameParameter(): String =
    configFactory
      .getStringProperty(deviceParameters.usernameParameter.parameterName)
      .getOrElse(deviceParameters.usernameParameter.defaultValue)

  def setUsernameParameter(username: String) =
    configFactory.setProperty(deviceId, deviceParameters.usernameParameter.parameterName, username)

  def passwordParameter(): String =
    configFactory
      .getStringProperty(deviceParameters.passwordParameter.parameterName)
      .getOrElse(deviceParameters.passwordParameter.defaultValue)

  def setPasswordParameter(password: String) =
    configFactory.setProperty(deviceId, deviceParameters.passwordParameter.parameterName, password)

  def keyParameter(): String =
    configFactory
      .getStringProperty(deviceParameters.keyParameter.parameterName)
      .getOrElse(deviceParameters.keyParameter.defaultValue)

  def setKeyParameter(key: String) =
    configFactory.setProperty(deviceId, deviceParameters.keyParameter.parameterName, key)

  def keyPassphraseParameter(): String =
    configFactory
      .getStringProperty(deviceParameters.keyPassphraseParameter.parameterName)
      .getOrElse(deviceParameters.keyPassphraseParameter.defaultValue)

  def setKeyPassphraseParameter(passphrase: String) =
    configFactory.setProperty(deviceId, deviceParameters.keyPassphraseParameter.parameterName, passphrase)

  /**
   * The stored value is read as a Joda Duration. The default goes through toMilliseconds because
   * the Joda Duration constructor that takes a long counts milliseconds.
   */
  def connectionTimeoutParameter(): Duration =
    configFactory
      .getDurationProperty(deviceParameters.connectionTimeoutParameter.parameterName)
      .getOrElse(new Duration(deviceParameters.connectionTimeoutParameter.defaultValue.toMilliseconds))

  /**
   * The Long is stored as its decimal text, so 5000 becomes 5000; no unit conversion happens here.
   */
  def setConnectionTimeoutParameter(connectionTimeout: Long) =
    configFactory.setProperty(
      deviceId,
      deviceParameters.connectionTimeoutParameter.parameterName,
      connectionTimeout.toString)

  /**
   * Uses the same fallback as the connection timeout, built from the reconnection parameter's
   * default.
   */
  def reconnectionTimeoutParameter(): Duration =
    configFactory
      .getDurationProperty(deviceParameters.reconnectionTimeoutParameter.parameterName)
      .getOrElse(new Duration(deviceParameters.reconnectionTimeoutParameter.defaultValue.toMilliseconds))

  def setReconnectionTimeoutParameter(reconnectTimout: Long) =
    configFactory.setProperty(
      deviceId,
      deviceParameters.reconnectionTimeoutParameter.parameterName,
      reconnectTimout.toString)

  def approvedHostkeyParameter(): String =
    configFactory
      .getStringProperty(deviceParameters.approvedHostkeyParameter.parameterName)
      .getOrElse(deviceParameters.approvedHostkeyParameter.defaultValue)

  def setApprovedHostkeyParameter(hostKey: String) =
    configFactory.setProperty(deviceId, deviceParameters.approvedHostkeyParameter.parameterName, hostKey)

  def sshMaxCountParameter(): Int =
    configFactory
      .getIntegerProperty(deviceParameters.sshMaxCountParameter.parameterName)
      .getOrElse(deviceParameters.sshMaxCountParameter.defaultValue)

  /**
   * Stores the session limit as text, so 4 becomes 4, unlike setSshPortParameter, which passes the
   * Int itself.
   */
  def setsshMaxCountParameter(maxSessionCount: Int) =
    configFactory.setProperty(deviceId, deviceParameters.sshMaxCountParameter.parameterName, maxSessionCount.toString)
}

/**
 * The caller picks the port parameter, which lets this one class serve both HTTP and HTTPS.
 * deviceParameters is still passed to the parent so the factory methods work from this view.
 */
class HttpConfiguration(
    deviceId: String,
    configFactory: ConfigPropertyFactory,
    deviceParameters: DeviceParameters,
    parameter: DeviceConfigurationParameter[Int])
    extends DeviceConfiguration(deviceId, configFactory, deviceParameters) {

  /**
   * Reads the chosen parameter as an Integer, or that parameter's default when none is stored.
   */
  def httpPortParameter(): Int = configFactory.getIntegerProperty(parameter.parameterName).getOrElse(parameter.defaultValue)

  def setHttpPortParameter(port: Int) = configFactory.setProperty(deviceId, parameter.parameterName, port)
}

/**
 * Holds the ping requirement, temporary folder, privilege and su passwords and API key. Each
 * setter writes under deviceId, and each getter falls back to its parameter's default.
 */
class MiscConfiguration(deviceId: String, configFactory: ConfigPropertyFactory, deviceParameters: DeviceParameters)
    extends DeviceConfiguration(deviceId, configFactory, deviceParameters) {

  // whether we should do a ping check
  def requirePing(): Boolean = {
    configFactory.getBooleanProperty(deviceParameters.requirePingParameter.parameterName).getOrElse(deviceParameters.requirePingParameter.defaultValue)
  }

  def setRequirePing(requirePing: Boolean) = {
    // requirePing goes to setProperty as a Boolean, not as text as in
    // setOverrideResourceTestParam.
    configFactory.setProperty(deviceId, deviceParameters.requirePingParameter.parameterName, requirePing)
  }

  def tempFolder(): String = {
    configFactory.getStringProperty(deviceParameters.tempLocationParam.parameterName).getOrElse(deviceParameters.tempLocationParam.defaultValue)
  }

  def setTempFolder(tempFolder: String) = {
    configFactory.setProperty(deviceId, deviceParameters.tempLocationParam.parameterName, tempFolder)
  }

  /**
   * Returns the privPasswordParam value, or its default when nothing is stored.
   */
  def ciscoPrivPassword(): String = configFactory.getStringProperty(deviceParameters.privPasswordParam.parameterName).getOrElse(deviceParameters.privPasswordParam.defaultValue)

  def setCiscoPrivPassword(privPassword: String) = configFactory.setProperty(deviceId, deviceParameters.privPasswordParam.parameterName, privPassword)

  def unixSuPassword(): String =
    configFactory.getStringProperty(deviceParameters.unixSuPasswordParam.parameterName).getOrElse(deviceParameters.unixSuPasswordParam.defaultValue)

  def setUnixSuPassword(unixSuPass: String) = configFactory.setProperty(deviceId, deviceParameters.unixSuPasswordParam.parameterName, unixSuPass)

  def apiKey(): String = configFactory.getStringProperty(deviceParameters.apiKeyParam.parameterName).getOrElse(deviceParameters.apiKeyParam.defaultValue)

  def setApiKey(apiKey: String) = configFactory.setProperty(deviceId, deviceParameters.apiKeyParam.parameterName, apiKey)
}

/**
 * The community getter and setter both use readCommunityParameter, and the port uses
 * snmpPortParameter.
 */
class SnmpConfiguration(deviceId: String, configFactory: ConfigPropertyFactory, deviceParameters: DeviceParameters)
    extends DeviceConfiguration(deviceId, configFactory, deviceParameters) {

  def snmpCommunity(): String = {
    configFactory.getStringProperty(deviceParameters.readCommunityParameter.parameterName).getOrElse(deviceParameters.readCommunityParameter.defaultValue)
  }

  def setSnmpCommunity(community: String) = {
    configFactory.setProperty(deviceId, deviceParameters.readCommunityParameter.parameterName, community)
  }

  def snmpPort(): Int = {
    configFactory.getIntegerProperty(deviceParameters.snmpPortParameter.parameterName).getOrElse(deviceParameters.snmpPortParameter.defaultValue)
  }

  /**
   * Unlike setSshPortParameter and setHttpPortParameter, this port is written as text, so 161
   * becomes the string 161.
   */
  def setSnmpPort(port: Int) = {
    configFactory.setProperty(deviceId, deviceParameters.snmpPortParameter.parameterName, port.toString)
  }
}
