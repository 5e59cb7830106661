package com.daldatix.utils.common.insight.dto.channel

import com.daldatix.utils.common.insight.InsightEvent
import spray.json.{JsNumber, JsObject, JsString}

/**
  * Event DTO indicating channel deletion
  *
  * @param id id of deleted channel
  */
class InsightChannelDeletedData(id: String, deleteDateTime: Long) extends InsightEvent {
  override def tableKey: String = "channel_deleted"

  /**
   * This is not a case class, so id and deleteDateTime can only be read through this JSON.
   */
  override def toJsonObject(): JsObject = {
    JsObject(
      "Channel_UID" -> JsString(id),
      "Delete_DateTime" -> JsNumber(deleteDateTime)
    )
  }
}
