/*
 * Typed broadcast payload, stamped with creation time by default, plus known type names.
 */
package com.daldatix.server.api.endpoints.websocket

case class BroadcastMessage(typeName: String, content: String, timestamp: Long = System.currentTimeMillis())

object BroadcastMessages {
  val DEVICE_ADDED_MESSAGE = "device_added"
}
