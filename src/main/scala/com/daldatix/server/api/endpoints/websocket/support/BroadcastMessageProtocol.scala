package com.daldatix.server.api.endpoints.websocket.support

import com.daldatix.apidata.json.JsonProtocol
import com.daldatix.server.api.endpoints.websocket.BroadcastMessage
import spray.json._

trait BroadcastMessageProtocol extends JsonProtocol {
  implicit object broadcastMessageFormat extends RootJsonFormat[BroadcastMessage] {
    /**
     * Every broadcast carries this fixed value as its request_id rather than a per-request id.
     */
    val BROADCAST_TYPE_ID = "broadcast"

    /**
     * Write-only format: any attempt to parse a broadcast always throws.
     */
    override def read(json: JsValue): BroadcastMessage = throw new DeserializationException("BroadcastMessage deserialization is not supported")

    override def write(obj: BroadcastMessage): JsValue =
      JsObject(
        "request_type" -> JsString(obj.typeName),
        "request_id" -> JsString(BROADCAST_TYPE_ID),
        "timestamp" -> JsNumber(obj.timestamp),
        "data" -> JsString(obj.content)
      )
  }
}

object BroadcastMessageProtocol extends BroadcastMessageProtocol
