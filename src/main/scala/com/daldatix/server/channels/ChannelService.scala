/*
 * Validates channels, stores them through ChannelsDao and, after each create, update or delete,
 * refreshes the SNMP agent if the channel's type is the SNMP type. A create that the DAO accepts,
 * and every delete, appends an insight record; updates do not. Lookups go straight to the DAO.
 */
package com.daldatix.server.channels

import com.daldatix.server.channels.dao.ChannelsDao
import com.daldatix.server.channels.snmp.SnmpChannel
import com.daldatix.server.insight.InsightChannelData._
import com.daldatix.server.sensor.snmp.server.DaldatixServer
import com.daldatix.utils.common.insight.InsightsLogger

class ChannelService(channelsDao: ChannelsDao, insightsLogger: InsightsLogger) {

  def createChannel(channel: Channel): Option[Channel] = {
    require(channel.validate(), "Channel validation failed! Please check channel input.")

    val result = channelsDao createChannel channel
    // The agent refresh runs even when the DAO returns None.
    updateSnmpAgent(channel)

    if (result.isDefined)
      // The record uses the channel the DAO returned, not the input.
      insightsLogger.append(created(result get))

    result
  }

  def updateChannel(channel: Channel): Channel = {
    require(channel.validate(), "Channel validation failed! Please check channel input.")

    val result = channelsDao.update(channel)
    updateSnmpAgent(channel)
    result
  }

  def findChannelById(uid: String): Option[Channel] = channelsDao.findChannelById(uid)

  def getAllChannels(): Seq[Channel] = channelsDao.findChannels()

  def getAllChannels(channelType: String): Seq[Channel] = channelsDao.findChannelsByType(channelType)

  def deleteChannel(channel: Channel): Unit = {
    channelsDao.delete(channel)
    updateSnmpAgent(channel)

    insightsLogger.append(deleted(channel))
  }

  def updateSnmpAgent(channel: Channel) = {
    // Any other channel type leaves the SNMP agent untouched.
    if (channel.channelType.equals(SnmpChannel.ChannelType)) {
      DaldatixServer.getInstance.update()
    }
  }
}
