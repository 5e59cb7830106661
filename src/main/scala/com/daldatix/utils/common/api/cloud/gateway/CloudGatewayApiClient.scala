/*
 * Talks to a remote gateway over HTTP for trend queries, an offline check, and file download and
 * upload. Every method builds its address by appending a path suffix to the shared client's base
 * URI, builds an Akka request and hands it to the wrapped HttpClient, whose execution context and
 * materializer drive all the futures. Results come back unmarshalled, as a raw response, or as a
 * sealed download result. The companion builds the client from two "cloud-gateway" configuration
 * sections.
 */
package com.daldatix.utils.common.api.cloud.gateway

import java.net.URI

import akka.actor.ActorSystem
import akka.http.scaladsl.client.RequestBuilding.{Get, Post}
import akka.http.scaladsl.model.StatusCodes.{Forbidden, NotFound}
import akka.http.scaladsl.model.{ContentTypes, HttpResponse, StatusCode, Uri}
import akka.http.scaladsl.unmarshalling.{Unmarshal, Unmarshaller}
import com.daldatix.apidata.trends.TrendDTO
import com.daldatix.utils.common.api.cloud.gateway.CloudGatewayApiClient.{FileDownloadError, FileDownloadResponse, FileDownloadSuccess}
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.http.client.HttpClient
import com.daldatix.utils.common.services.ServicesConfiguration
import spray.json.{JsArray, JsBoolean, JsObject, JsString, JsValue}

import scala.concurrent.Future

class CloudGatewayApiClient(client: HttpClient) extends CloudFileStoreApi with CloudTrendStoreApi {

	/** Queries the cloud gateway for the trends matching the given query
		*
		* @param query the trends query to post
		* @return a `sequence of` [[TrendDTO]] objects returned by the gateway
		*/
	override def getTrends(query: TrendsQuery): Future[Seq[TrendDTO]] = {
		val uri = buildServiceEndpointUri(s"trends")
		// The marshaller is passed explicitly with trendsQueryFormat, so the query body is written
		// as JSON by spray-json.
		val request = Post(uri, query)(sprayJsonMarshaller(trendsQueryFormat), client.ec)
		client.queueAndUnmarshal[Seq[TrendDTO]](request, 2)
	}

	/** Verify if the cloud relay is offline or not
		*/
	override def isOffline(): Future[String] = {
		val uri = buildServiceEndpointUri(s"isOffline")
		val request = Get(uri)

		client.queueAndUnmarshal[String](request, 1)
	}

	override def downloadFile(bucket: String, objectKey: String): Future[FileDownloadResponse] = {
		val uri = buildServiceEndpointUri(s"files?${Uri.Query("bucket" -> bucket, "object-key" -> objectKey)}")
		val request = Get(uri)

		// NotFound and Forbidden are handed to the client with the request; any failure status
		// that comes back becomes a successful FileDownloadError instead of a failed future, while
		// other statuses read the whole body as a String.
		client.queueRequest(request, 2, Set(NotFound, Forbidden)).flatMap{ response =>
			if(response.status.isFailure()) {
				Future.successful(FileDownloadError(response.status))
			} else {
				Unmarshal(response.entity).to[String](Unmarshaller.stringUnmarshaller, client.ec, client.materializer).map(FileDownloadSuccess)(client.ec)
			}
		}(client.ec)
	}

	override def uploadFiles(bucket: String, objects: Seq[(URI, String)], deleteOnSuccess: Boolean): Future[HttpResponse] = {
		// Each (local, remote) pair becomes one JSON object sharing the bucket and the
		// deleteOnSuccess flag; an empty sequence posts an empty array.
		val content = JsArray(objects.map{case (local, remote) => toUploadObject(bucket, local, remote, deleteOnSuccess)}.toVector)

		val uri = buildServiceEndpointUri("files")
		val request = Post(uri).withEntity(ContentTypes.`application/json`, content.toString)

		client.queueRequest(request, 2)
	}

	private def buildServiceEndpointUri(suffix: String) = {
		// The suffix is joined with a single slash, so "trends" yields the base URI followed by
		// "/trends".
		s"${client.baseUri}/$suffix"
	}

	private def toUploadObject(bucket: String, local: URI, remote: String, deleteOnSuccess: Boolean): JsValue = {
		JsObject(
			"bucket" -> JsString(bucket),
			"object-key" -> JsString(remote),
			"local-uri" -> JsString(local.toString),
			"delete-on-success" -> JsBoolean(deleteOnSuccess)

		)
	}
}

object CloudGatewayApiClient {
	def apply(config: TypesafeConfiguration, system: ActorSystem) = {
		val client = HttpClient(ServicesConfiguration.getConfig("cloud-gateway"), config.getConfig("cloud-gateway"))(system)
		new CloudGatewayApiClient(client)
	}

	sealed trait FileDownloadResponse
	final case class FileDownloadError(code: StatusCode) extends FileDownloadResponse
	final case class FileDownloadSuccess(content: String) extends FileDownloadResponse
}
