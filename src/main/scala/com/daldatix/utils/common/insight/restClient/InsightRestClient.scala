/*
 * Posts batches of insight events as JSON to the collect endpoint of a configured server. The
 * factory builds the HttpClient from the insight-analytics service and application config, and
 * each send wraps the table name and events in one payload that is queued on that client.
 */
package com.daldatix.utils.common.insight.restClient

import akka.actor.ActorSystem
import akka.http.scaladsl.client.RequestBuilding.Post
import akka.http.scaladsl.model.{ContentTypes, HttpEntity, HttpResponse}
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.http.client.HttpClient
import com.daldatix.utils.common.insight.{InsightEvent, InsightServerApi}
import com.daldatix.utils.common.services.ServicesConfiguration
import spray.json.{JsArray, JsObject, JsString}

import scala.concurrent.Future

/**
 * An Insight rest client to allow sending HTTP requests to insight analytic server
 * @param client HttpClient to use for HTTP requests
 */
class InsightRestClient(client: HttpClient) extends InsightServerApi[HttpResponse] {

  /**
   * Built once from the client's scheme, host and port, so every batch goes to the same URL.
   */
  private val endpoint = s"${client.scheme}://${client.host}:${client.port}/api/v1/collect"

  override def sendInsightEvents(table: String, events: Seq[InsightEvent]): Future[HttpResponse] = {
    // For example, table rule_status with two events yields {eventName: rule_status, data: [row1,
    // row2]}.
    val payload = InsightRestClient.InsightData(table, events).toJsonObject().toString()
    val request = Post(endpoint, HttpEntity(ContentTypes.`application/json`, payload))
    client.queueRequest(request, 2)
  }
}

object InsightRestClient {
  /**
   * Factory method to create a new Insight http client.
   */
  def apply(config: TypesafeConfiguration, system: ActorSystem): InsightRestClient =
    new InsightRestClient(HttpClient(ServicesConfiguration.getConfig("insight-analytics"), config.getConfig("insight-analytics"), system))

  /**
   * An empty event list still produces a payload, with an empty data array.
   */
  private case class InsightData[A <: InsightEvent](tableKey: String, events: Seq[A]) {
    def toJsonObject(): JsObject = JsObject(
      "eventName" -> JsString(tableKey),
      "data" -> JsArray(events.map(_.toJsonObject()).toVector)
    )
  }
}
