/*
 * Exposes a channel's string parameters as typed syslog settings, and the companion builds such a
 * channel by storing those settings back as strings under the same keys.
 */
package com.daldatix.server.channels.syslog

import com.daldatix.server.channels.{BaseChannel, Channel, ChannelDecorator, ChannelParameterKey}

case class SyslogChannel(channel: Channel) extends ChannelDecorator(channel) {
	import com.daldatix.server.channels.syslog.{SyslogChannel => Keys}

	override val channelType: String = Keys.ChannelType

	val hostAddress: Option[String] = params.get(Keys.SyslogHostAddress)
	/**
	 * A missing facility key falls back to USER's name before the lookup.
	 */
	val facility: Facility = Facility.valueOf(params.getOrElse(Keys.SyslogFacility, Facility.USER.name))
	/**
	 * Only the exact string "true" sets the flag; a missing key or any other text gives false,
	 * which matches what Boolean.toString writes in apply.
	 */
	val logAlerts: Boolean = params.get(Keys.SyslogLogAlerts).contains("true")
	val logUserLogins: Boolean = params.get(Keys.SyslogLogUserLogins).contains("true")
}
object SyslogChannel {
	val ChannelType = "SYSLOG"

	val SyslogHostAddress = ChannelParameterKey("channel.syslog.hostAddress")
	val SyslogFacility = ChannelParameterKey("channel.syslog.facility")
	val SyslogLogAlerts = ChannelParameterKey("channel.syslog.log-alerts")
	val SyslogLogUserLogins = ChannelParameterKey("channel.syslog.log-logins")

	def apply(id: Option[String], name: String, hostAddress: String, facility: Facility, logAlerts: Boolean, logUserLogins: Boolean): SyslogChannel = {
		SyslogChannel(BaseChannel(id, name, ChannelType, Map(
			SyslogHostAddress -> hostAddress,
			SyslogFacility -> facility.name(),
			SyslogLogAlerts -> logAlerts.toString,
			SyslogLogUserLogins -> logUserLogins.toString)))
	}
}
