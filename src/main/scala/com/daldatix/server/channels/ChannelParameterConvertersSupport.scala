/*
 * Maps the hyphenated alias strings used for channel parameters to typed ChannelParameterKey
 * values and back, separately for each channel type. ChannelParameterStrategy picks a converter
 * from a channel-type string. Each converter then translates in both directions with two matches
 * that mirror each other, so an alias always comes back as the same key. Aliases such as
 * "host-address" are shared across channel types, so the type must be resolved before any alias
 * can be. Input not listed in a match throws a MatchError; there is no default.
 */
package com.daldatix.server.channels

import com.daldatix.server.channels.ChannelParameterAliasKeys._
import com.daldatix.server.channels.smtp.SmtpChannel
import com.daldatix.server.channels.snmp.SnmpChannel
import com.daldatix.server.channels.syslog.SyslogChannel

object ChannelParameterStrategy {
	/**
	 * The input is upper-cased and compared for equality with each ChannelType constant, so
	 * "syslog" and "Syslog" resolve alike. A type matching none of the three throws a MatchError.
	 */
	def getConverter(channelType: String): ChannelParameterConverter = {
		channelType.toUpperCase match {
			case SmtpChannel.ChannelType   => SmtpParameterConverter
			case SnmpChannel.ChannelType => SnmpParameterConverter
			case SyslogChannel.ChannelType => SyslogParameterConverter
		}
	}
}

object SmtpParameterConverter extends ChannelParameterConverter {
	import SmtpChannel._

	/**
	 * Capitalized names in these patterns are constants compared by equality, not new variables.
	 * For example, "port" yields SmtpHostPort, while "community" throws a MatchError.
	 */
	override def toParamKey(aliasKey: String): ChannelParameterKey = {
		aliasKey match {
			case HostAddress => SmtpHostAddress
			case Port => SmtpHostPort
			case UseAuthentication => SmtpUseAuthentication
			case UseEncryption => SmtpUseEncryption
			case EncryptionMode => SmtpEncryptionMode
			case FromAddress => SmtpFromAddress
			case ToAddress => SmtpToAddress
			case Username => SmtpUsername
			case Password => SmtpPassword
		}
	}

	/**
	 * Inverse of toParamKey over the same nine pairs, so a new parameter must be added to both
	 * matches together.
	 */
	override def toAlias(paramKey: ChannelParameterKey): String = {
		paramKey match {
			case SmtpHostAddress => HostAddress
			case SmtpHostPort => Port
			case SmtpUseAuthentication => UseAuthentication
			case SmtpUseEncryption => UseEncryption
			case SmtpEncryptionMode => EncryptionMode
			case SmtpFromAddress => FromAddress
			case SmtpToAddress => ToAddress
			case SmtpUsername => Username
			case SmtpPassword => Password
		}
	}
}

object SnmpParameterConverter extends ChannelParameterConverter {
	import SnmpChannel._

	/**
	 * SNMP accepts no "port" alias. "community" maps to SnmpV2ReadCommunity, and the other
	 * credential aliases map to the SnmpV3Usm keys.
	 */
	override def toParamKey(aliasKey: String): ChannelParameterKey = {
		aliasKey match {
			case HostAddress => SnmpHostAddress
			case UseAuthentication => SnmpUseAuthentication
			case Community => SnmpV2ReadCommunity
			case SecurityName => SnmpV3UsmSecurityName
			case AuthAlgorithm => SnmpV3UsmAuthAlgorithm
			case AuthPassword => SnmpV3UsmAuthPassword
			case PrivAlgorithm => SnmpV3UsmPrivAlgorithm
			case PrivPassword => SnmpV3UsmPrivPassword
		}
	}

	override def toAlias(paramKey: ChannelParameterKey): String = {
		paramKey match {
			case SnmpHostAddress => HostAddress
			case SnmpUseAuthentication => UseAuthentication
			case SnmpV2ReadCommunity => Community
			case SnmpV3UsmSecurityName => SecurityName
			case SnmpV3UsmAuthAlgorithm => AuthAlgorithm
			case SnmpV3UsmAuthPassword => AuthPassword
			case SnmpV3UsmPrivAlgorithm => PrivAlgorithm
			case SnmpV3UsmPrivPassword => PrivPassword
		}
	}
}

object SyslogParameterConverter extends ChannelParameterConverter {
	import SyslogChannel._

	/**
	 * Only four aliases are accepted here. "log-logins" becomes SyslogLogUserLogins, so an alias
	 * and its key name need not match.
	 */
	override def toParamKey(aliasKey: String): ChannelParameterKey = {
		aliasKey match {
			case HostAddress => SyslogHostAddress
			case Facility => SyslogFacility
			case LogAlerts => SyslogLogAlerts
			case LogLogins => SyslogLogUserLogins
		}
	}

	override def toAlias(paramKey: ChannelParameterKey): String = {
		paramKey match {
			case SyslogHostAddress => HostAddress
			case SyslogFacility => Facility
			case SyslogLogAlerts => LogAlerts
			case SyslogLogUserLogins => LogLogins
		}
	}
}

/**
 * These alias strings are lowercase and matched exactly, so alias lookups are case-sensitive,
 * unlike the upper-cased channel-type lookup.
 */
object ChannelParameterAliasKeys {
	val Username = "username"
	val Password = "password"
	val HostAddress = "host-address"
	val Port = "port"
	val UseAuthentication = "use-authentication"
	val UseEncryption = "use-encryption"
	val EncryptionMode = "encryption-mode"
	val FromAddress = "from-address"
	val ToAddress = "to-address"
	val Facility = "facility"
	val LogAlerts = "log-alerts"
	val LogLogins = "log-logins"
	val Community = "community"
	val SecurityName = "security-name"
	val AuthAlgorithm = "auth-algorithm"
	val AuthPassword = "auth-password"
	val PrivAlgorithm = "priv-algorithm"
	val PrivPassword = "priv-password"
}

/**
 * Every implementation shown keeps toParamKey(toAlias(k)) equal to k for each key it handles.
 */
trait ChannelParameterConverter {
	def toAlias(paramKey: ChannelParameterKey): String
	def toParamKey(alias: String): ChannelParameterKey
}
