package com.daldatix.utils.common.insight

import spray.json.JsObject

import scala.concurrent.Future

/**
 * Each event names the table it belongs to and renders itself as a JSON object for sending.
 */
trait InsightEvent {
  def tableKey: String
  def toJsonObject(): JsObject
}

/**
  * Represents the internal API of Daldatix Insight server.
  */
trait InsightServerApi[A] {
  /**
    * Sends events to the Daldatix Insight server.
    *
    * @param table The table the events should be sent to.
    * @param events The event(s) to be sent.
    * @return The server response.
    */
  def sendInsightEvents(table: String, events: Seq[InsightEvent]): Future[A]
}
