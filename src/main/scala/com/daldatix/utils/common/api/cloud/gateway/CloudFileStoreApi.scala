/*
 * Declares an asynchronous contract for downloading objects from named buckets, uploading several
 * local files to a bucket, and querying offline status; implementations supply every method.
 */
package com.daldatix.utils.common.api.cloud.gateway

import java.net.URI

import akka.http.scaladsl.model.HttpResponse
import com.daldatix.utils.common.api.cloud.gateway.CloudGatewayApiClient.FileDownloadResponse

import scala.concurrent.Future

trait CloudFileStoreApi {

	def downloadFile(bucket: String, objectKey: String): Future[FileDownloadResponse]

	def uploadFiles(bucket: String, objects: Seq[(URI, String)], deleteOnSuccess: Boolean): Future[HttpResponse]

	def isOffline(): Future[String]
}
