/*
 * Base for channel wrappers, copying id, name, type and params from the wrapped channel at
 * construction.
 */
package com.daldatix.server.channels

abstract class ChannelDecorator(channel: Channel) extends Channel {
  override val id: Option[String] = channel.id
  override val name: String = channel.name
  override val channelType: String = channel.channelType
  override val params: Map[ChannelParameterKey, String] = channel.params
}
