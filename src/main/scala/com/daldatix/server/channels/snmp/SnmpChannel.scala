/*
 * Wraps a generic channel so that its SNMP connection settings can be read as typed options and
 * checked before use. The class looks up each setting from the wrapped channel's parameter map
 * when it is built. The companion object defines the parameter keys under which those settings are
 * stored. It also has two factories: one builds a v1/2 channel from a host and read community, the
 * other builds a v3 channel from host, security name, algorithms and passwords.
 */
package com.daldatix.server.channels.snmp

import com.daldatix.server.channels.{BaseChannel, ChannelDecorator, ChannelParameterKey, Channel}
import com.daldatix.server.channels.snmp.SnmpUsm.{PrivAlgorithm, AuthAlgorithm}

/** snmp channel sdk type */
case class SnmpChannel(channel: Channel) extends ChannelDecorator(channel) {
  override val channelType = SnmpChannel.ChannelType

  /**
   * Each setting is None when its key is absent, so a channel from the v1/2 factory has all v3
   * fields None, and a v3 channel has community None.
   */
  val hostAddress = this.params.get(SnmpChannel.SnmpHostAddress)

  // v1/2
  val community = this.params.get(SnmpChannel.SnmpV2ReadCommunity)

  // v3
  val snmpV3UsmSecurityName = this.params.get(SnmpChannel.SnmpV3UsmSecurityName)
  /**
   * The v3 factory stores each algorithm's name, and this line reads it back through valueOf.
   */
  val snmpV3UsmAuthAlgorithm = this.params.get(SnmpChannel.SnmpV3UsmAuthAlgorithm).map(AuthAlgorithm.valueOf(_))
  val snmpV3UsmAuthPassword = this.params.get(SnmpChannel.SnmpV3UsmAuthPassword)
  val snmpV3UsmPrivAlgorithm = this.params.get(SnmpChannel.SnmpV3UsmPrivAlgorithm).map(PrivAlgorithm.valueOf(_))
  val snmpV3UsmPrivPassword = this.params.get(SnmpChannel.SnmpV3UsmPrivPassword)

  /**
   * The host must be given (the SNMP agent update reads it), and a password must have 8 characters
   * or more. An absent password passes. Community and algorithms are not checked.
   */
  override def validate(): Boolean = {
    // For example, "secret12" (8 characters) passes, while "secret1" (7 characters) fails.
    val isAuthPassValid = if (snmpV3UsmAuthPassword.isDefined) {
      snmpV3UsmAuthPassword.get.length >= 8
    } else true

    val isPrivPassValid = if (snmpV3UsmPrivPassword.isDefined) {
      snmpV3UsmPrivPassword.get.length >= 8
    } else true

    hostAddress.isDefined && isAuthPassValid && isPrivPassValid
  }

}

object SnmpChannel {
  val ChannelType = "SNMP"
  /**
   * These keys are shared by both factories and the class vals, so renaming one changes where
   * settings are stored and read.
   */
  val SnmpHostAddress = ChannelParameterKey("channel.snmp.hostAddress")
  val SnmpUseAuthentication = ChannelParameterKey("channel.snmp.useAuthentication")
  val SnmpV2ReadCommunity = ChannelParameterKey("channel.snmp.v2.community")

  val SnmpV3UsmSecurityName = ChannelParameterKey("channel.snmp.v3.securityName")
  val SnmpV3UsmAuthAlgorithm = ChannelParameterKey("channel.snmp.v3.authAlgorithm")
  val SnmpV3UsmAuthPassword = ChannelParameterKey("channel.snmp.v3.authPassword")
  val SnmpV3UsmPrivAlgorithm = ChannelParameterKey("channel.snmp.v3.privAlgorithm")
  val SnmpV3UsmPrivPassword = ChannelParameterKey("channel.snmp.v3.privPassword")

  /**
   * Only host and read community are set here, so validate checks just the host.
   */
  def apply(id: Option[String], name: String, hostAddress: String, readCommunity: String):SnmpChannel =
    new SnmpChannel(
      BaseChannel(
        id,
        name,
        ChannelType,
        Map(
          SnmpHostAddress -> hostAddress,
          SnmpV2ReadCommunity -> readCommunity)))

  /**
   * Short passwords are stored as given and only rejected later by validate.
   */
  def apply(id: Option[String], name: String, hostAddress: String,
            securityName: String, authAlgorithm: AuthAlgorithm, authPassword: String,
            privAlgorithm: PrivAlgorithm, privPassword: String):SnmpChannel =
    new SnmpChannel(
      BaseChannel(
        id,
        name,
        ChannelType,
        Map(
          SnmpHostAddress -> hostAddress,
          SnmpV3UsmSecurityName -> securityName,
          SnmpV3UsmAuthAlgorithm -> authAlgorithm.name,
          SnmpV3UsmAuthPassword -> authPassword,
          SnmpV3UsmPrivAlgorithm -> privAlgorithm.name,
          SnmpV3UsmPrivPassword -> privPassword
        )))
}
