/*
 * Builds insight records for channel creation and deletion, stamping each with the current epoch
 * milliseconds.
 */
package com.daldatix.server.insight

import com.daldatix.server.channels.Channel
import com.daldatix.server.sensor.Manager
import com.daldatix.utils.common.insight.dto.channel.{InsightChannelDeletedData, InsightChannelData => DtoInsightChannelData}

object InsightChannelData {
  /**
   * channel.id.get throws on a channel without an id; only the created record includes the
   * customer id as instanceId.
   */
  def created(channel: Channel) = {
    DtoInsightChannelData(
      id = channel.id.get,
      channelType = channel.channelType,
      instanceId = Manager.getCustomerId,
      createDateTime = System.currentTimeMillis
    )
  }

  def deleted(channel: Channel) = {
    new InsightChannelDeletedData(
      id = channel.id.get,
      deleteDateTime = System.currentTimeMillis
    )
  }
}
