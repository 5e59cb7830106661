/*
 * Carries the identifiers and creation time of a channel and, as an InsightEvent, supplies a table
 * key and a flat JSON object with one key per field.
 */
package com.daldatix.utils.common.insight.dto.channel

import com.daldatix.utils.common.insight.InsightEvent
import spray.json.{JsNumber, JsObject, JsString}

/**
  * Event DTO indicating channel creation
  *
  * @param id id of created channel
  */
final case class InsightChannelData(id: String,
                                    channelType: String,
                                    instanceId: String,
                                    createDateTime: Long) extends InsightEvent {
  /**
   * The fixed key "channel" keeps creation events apart from deletion events, which use
   * "channel_deleted".
   */
  override def tableKey: String = "channel"

  override def toJsonObject(): JsObject = {
    JsObject(
      "Channel_UID" -> JsString(id),
      "Channel_Type" -> JsString(channelType),
      "Instance_UID" -> JsString(instanceId),
      "Create_DateTime" -> JsNumber(createDateTime)
    )
  }
}
