/*
 * Looks up the email addresses registered for an alert severity by posting that severity as JSON
 * to a remote service and reading back a list of records. The companion's apply builds the HTTP
 * client from the "cognito" sections of the service and application configuration. Each
 * asynchronous step (request, unmarshalling and mapping) runs on the client's own execution
 * context.
 */
package com.daldatix.server.api

import akka.actor.ActorSystem
import akka.http.scaladsl.client.RequestBuilding.Post
import akka.http.scaladsl.model.{ContentTypes, HttpEntity}
import akka.http.scaladsl.unmarshalling.Unmarshal
import com.daldatix.apidata.json.JsonProtocol
import com.daldatix.server.api.CognitoRestClient.SearchResult
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.http.client.HttpClient
import com.daldatix.utils.common.services.ServicesConfiguration

import scala.concurrent.Future

class CognitoRestClient(client: HttpClient) extends JsonProtocol {
  private implicit val searchResultFormat = jsonFormat2(SearchResult)

  /**
   * Returns a deduplicated set: a record without an "email" key adds nothing, and two records with
   * the same address give one entry.
   */
  def getEmailsBySeverity(severity: AlertSeverity): Future[Set[String]] = {
    val cognitoSeverity = severity match {
      case AlertSeverity.INFO => "INFO"
      case AlertSeverity.WARN => "WARN"
      case AlertSeverity.ERROR => "ERROR"
      case AlertSeverity.CRITICAL => "CRITICAL"
    }

    // For WARN the body sent is {"severities": ["WARN"]}.
    val json =
      s"""
         |{
         |  "severities": ["$cognitoSeverity"]
         |
         |}""".stripMargin

    val request = Post(buildUri("severities"), HttpEntity(ContentTypes.`application/json`, json))

    client.queueRequest(request).flatMap(response =>
      Unmarshal(response.entity).to[SearchResult](sprayJsonUnmarshaller(searchResultFormat), client.ec, client.materializer)
    )(client.ec).map {
      searchResult => searchResult.result.flatMap(_.get(CognitoRestClient.EMAIL_FIELD)).toSet
    }(client.ec)
  }

  private def buildUri(suffix: String) = s"${client.scheme}://${client.host}:${client.port}/api/v1/$suffix"
}

object CognitoRestClient {
  private val EMAIL_FIELD = "email"

  def apply(config: TypesafeConfiguration, system: ActorSystem): CognitoRestClient =
    new CognitoRestClient(HttpClient(ServicesConfiguration.getConfig("cognito"), config.getConfig("cognito"), system))

  private case class SearchResult(status: Boolean, result: Seq[Map[String, String]])

}
