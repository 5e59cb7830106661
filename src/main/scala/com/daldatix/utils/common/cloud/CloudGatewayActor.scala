/*
 * Actor in front of a cloud gateway client that handles three kinds of request. A watch request
 * becomes a repeating scheduler tick sent to this actor, and each tick downloads the object and
 * hands the result to a callback the caller supplied. A one-off download has its future result
 * piped back to the sender, and an upload replies with an UploadResponse. Watch schedules are kept
 * per bucket and object key so that a later unwatch can cancel them.
 */
package com.daldatix.utils.common.cloud

import java.net.URI

import akka.actor.{Cancellable, Props}
import akka.http.scaladsl.model.{HttpResponse, StatusCode}
import akka.pattern.pipe
import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.api.cloud.gateway.CloudGatewayApiClient
import com.daldatix.utils.common.api.cloud.gateway.CloudGatewayApiClient.FileDownloadResponse
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.typesafe.scalalogging.Logger

import scala.collection.mutable
import scala.concurrent.duration.{FiniteDuration, MILLISECONDS}
import scala.util.{Failure, Success, Try}

class CloudGatewayActor(gatewayApi: CloudGatewayApiClient,
                        override val metricMeasurer: MetricMeasurer)
  extends DaldatixActor {

  import CloudGatewayActor._

  /**
   * Holds one cancellation token per (bucket, objectKey) pair; putting a new watch for the same
   * pair overwrites the stored token.
   */
  private val watchSubscribers = mutable.Map[(String, String), Cancellable]()

  override def receive: Receive = {
    case watchCommand: WatchObject =>
      logger.info("Watching bucket:='{}', object:='{}', sampleInterval:='{}'", watchCommand.bucket, watchCommand.objectKey, watchCommand.sampleInterval)
      val delay: FiniteDuration = initialDelay(watchCommand.sampleInterval)
      val download = DownloadWatchObject(watchCommand.bucket, watchCommand.objectKey, watchCommand.callback)
      // The tick goes to self, so every periodic download passes through this actor's receive as a
      // DownloadWatchObject.
      val cancellationToken = context.system.scheduler.schedule(delay, watchCommand.sampleInterval, self, download)
      watchSubscribers.put((watchCommand.bucket, watchCommand.objectKey), cancellationToken)
    case unwatch: UnwatchObject =>
      logger.info("Removing watch on bucket:='{}', object:='{}'", unwatch.bucket, unwatch.objectKey)
      // Unwatching a pair that was never watched does nothing.
      watchSubscribers.get((unwatch.bucket, unwatch.objectKey)).foreach(_.cancel())
    case download: DownloadWatchObject =>
      logger.debug("Downloading watched file, bucket:='{}', object:='{}'", download.bucket, download.objectKey)
      // The callback gets both successful and failed downloads, together with this actor's logger,
      // and no reply is sent.
      gatewayApi.downloadFile(download.bucket, download.objectKey).onComplete { result =>
        download.callback(result, logger)
      }
    case download: DownloadObject =>
      logger.debug("Downloading file, bucket:='{}', object:='{}'", download.bucket, download.objectKey)
      // On failure, pipeTo delivers an akka Status.Failure to the sender instead of a
      // FileDownloadResponse.
      gatewayApi.downloadFile(download.bucket, download.objectKey).pipeTo(sender())
    case upload: UploadObjects =>
      logger.debug("Uploading files, bucket:='{}', objects:='{}', delete-on-upload:={}", upload.bucket, upload.objects, upload.deleteOnSuccess.asInstanceOf[Any])
      // The sender is captured before the future, because the upload callback runs after this
      // message has been handled.
      val replyTo = sender()
      gatewayApi.uploadFiles(upload.bucket, upload.objects, upload.deleteOnSuccess).onComplete {
        case Success(response: HttpResponse) =>
          logger.info("Upload files response status:= {}", response.status)
          // Success means the HTTP status is a 2xx status.
          replyTo ! UploadResponse(response.status.isSuccess(), Some(response.status))
        case Failure(ex) =>
          logger.error("Failed uploading files", ex)
          replyTo ! UploadResponse(success = false, None, Some(ex))
      }
  }

  // Delay derived from the current wall-clock position within the sample interval
  private def initialDelay(sampleInterval: FiniteDuration): FiniteDuration = {
    // With interval 60000 ms and now 125000, timestamp is 185000 and the remainder is 5000, so the
    // first tick comes 5 s later. A zero interval makes the modulo throw ArithmeticException.
    val timestamp = System.currentTimeMillis() + sampleInterval.toMillis
    val remainder = timestamp % sampleInterval.toMillis
    FiniteDuration(remainder, MILLISECONDS)
  }
}

object CloudGatewayActor {
  def props(gatewayApi: CloudGatewayApiClient,
            metricMeasurer: MetricMeasurer): Props = Props(new CloudGatewayActor(gatewayApi, metricMeasurer))

  final case class WatchObject(bucket: String,
                               objectKey: String,
                               sampleInterval: FiniteDuration,
                               callback: (Try[FileDownloadResponse], Logger) => Unit)

  final case class UnwatchObject(bucket: String,
                                 objectKey: String)

  final case class DownloadObject(bucket: String,
                                  objectKey: String)

  final case class UploadObjects(bucket: String,
                                 objects: Seq[(URI, String)],
                                 deleteOnSuccess: Boolean)

  /**
   * code is None and error is set only when the upload future failed.
   */
  final case class UploadResponse(success: Boolean,
                                  code: Option[StatusCode],
                                  error: Option[Throwable] = None)

  /**
   * Private, so only this actor's own scheduler sends it.
   */
  private case class DownloadWatchObject(bucket: String,
                                         objectKey: String,
                                         callback: (Try[FileDownloadResponse], Logger) => Unit)

}
