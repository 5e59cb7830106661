/*
 * Represents an SMTP mail channel as string parameters on a generic channel. The companion's apply
 * turns typed settings into a map under the channel.smtp.* keys and wraps it in a BaseChannel. The
 * case class reads the same keys back through params. A value only round-trips when both sides use
 * these shared key objects.
 */
package com.daldatix.server.channels.smtp

import com.daldatix.server.channels.{ BaseChannel, Channel, ChannelDecorator, ChannelParameterKey, ChannelParameters }

object SmtpChannel {
  import com.daldatix.server.channels.ChannelParameterKey.channelParameterKeyToString

  val ChannelType = "SMTP"

  val SmtpHostAddress = ChannelParameterKey("channel.smtp.hostAddress")
  val SmtpHostPort = ChannelParameterKey("channel.smtp.port")
  val SmtpUseAuthentication = ChannelParameterKey("channel.smtp.useAuthentication")
  val SmtpUseEncryption = ChannelParameterKey("channel.smtp.useEncryption")
  val SmtpEncryptionMode = ChannelParameterKey("channel.smtp.encryptionMode")
  val SmtpFromAddress = ChannelParameterKey("channel.smtp.fromAddress")
  val SmtpToAddress = ChannelParameterKey("channel.smtp.toAddress")
  val SmtpUsername = ChannelParameterKey("channel.smtp.username")
  val SmtpPassword = ChannelParameterKey("channel.smtp.password", true)

  def apply(id: Option[String], name: String,
            hostAddress: String, port: Int,
            useAuthentication: Boolean,
            userEncryption: Boolean,
            encryptionMode: String,
            fromAddress: String, toAddress: String,
            username: String, password: String): SmtpChannel =
    // Booleans are stored as the exact strings "true" or "false", and the port as decimal text, so
    // 587 becomes "587".
    SmtpChannel(BaseChannel(id, name, ChannelType, Map(
      SmtpHostAddress -> hostAddress,
      SmtpHostPort -> port.toString,
      SmtpUseAuthentication -> (if (useAuthentication) "true" else "false"),
      SmtpUseEncryption -> (if (userEncryption) "true" else "false"),
      SmtpEncryptionMode -> encryptionMode,
      SmtpFromAddress -> fromAddress,
      SmtpToAddress -> toAddress,
      SmtpUsername -> username,
      SmtpPassword -> password)))
}

case class SmtpChannel(channel: Channel) extends ChannelDecorator(channel) {
  import SmtpChannel._

  /**
   * Reports "SMTP" whatever type the wrapped channel carries.
   */
  override val channelType: String = ChannelType

  /**
   * Each field is an Option that is None when its key is absent, and the port stays text rather
   * than Int.
   */
  val port = params.get(SmtpHostPort)
  val hostAddress = params.get(SmtpHostAddress)
  /**
   * Only the exact string "true" enables a flag, so "TRUE" or a missing key yields false.
   */
  val useAuthentication = params.get(SmtpUseAuthentication).contains("true")
  val useEncryption = params.get(SmtpUseEncryption).contains("true")
  val encryptionType = params.get(SmtpEncryptionMode)
  val fromAddress = params.get(SmtpFromAddress)
  val toAddress = params.get(SmtpToAddress)
  val username = params.get(SmtpUsername)
  val password = params.get(SmtpPassword)
}

/**
 * Holds a raw map, and nothing here checks its keys.
 */
case class SmtpChannelParameters(parameters: Map[String, String]) extends ChannelParameters
