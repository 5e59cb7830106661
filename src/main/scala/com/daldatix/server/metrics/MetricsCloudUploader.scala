/*
 * Finds one customer's metric CSV files in an upload directory and sends them to a cloud gateway
 * actor as one batched upload request. The companion builds an uploader with the bucket name read
 * from the cloud config. scan lists the directory on a Future and passes every path to upload,
 * which keeps matching names, derives a storage key from each name's timestamp and asks the
 * gateway. Both entry points do nothing while metrics upload is disabled, and the outcome is only
 * logged.
 */
package com.daldatix.server.metrics

import java.nio.file.{ FileSystem, FileSystems, Path }

import akka.actor.ActorRef
import com.daldatix.utils.common.cloud.CloudGatewayActor.{ UploadObjects, UploadResponse }
import com.daldatix.utils.common.cloud.{ CloudConfigManager }

import akka.pattern.ask
import akka.util.Timeout
import com.daldatix.utils.common.filesystem.FileUtils
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.duration.DurationInt
import scala.concurrent.{ ExecutionContext, Future }
import scala.util.{ Failure, Success }

object MetricsCloudUploader {
  /**
   * The %s takes the customer id, so a name matches only if it contains
   * customerId_<digits>_<digits>_ followed by the SIMPLE type and .csv; the outer .* allow any
   * directory prefix or suffix.
   */
  private val METRIC_FILE_REGEX_TEMPLATE = """.*%s_\d+_\d+_(""" + MetricsFileWriter.SIMPLE + """)\.csv.*"""
  /**
   * The greedy leading .* makes the groups come from the last _YYYYMMDD_HHMM run in the name.
   */
  private val TIME_FORMAT_REGEX = """.*_(\d\d\d\d)(\d\d)(\d\d)_(\d\d)(\d\d).*""".r("year", "month", "day", "hour", "minute")
  private val FOLDER_NAME = "raw"

  def apply(
    customerId: String,
    uploadDirSimple: Path,
    cloudConfigManager: CloudConfigManager,
    cloudGateway: ActorRef,
    fs: FileSystem          = FileSystems.getDefault)(implicit ec: ExecutionContext): MetricsCloudUploader = {

    val bucketName = cloudConfigManager.metricsUploadBucketName
    new MetricsCloudUploader(cloudConfigManager, customerId, bucketName, uploadDirSimple, cloudGateway, fs)
  }
}

class MetricsCloudUploader(
  cloudConfigManager: CloudConfigManager,
  customerId:         String,
  bucketName:         String,
  uploadDirSimple:    Path,
  cloudGateway:       ActorRef,
  fs:                 FileSystem)(implicit ec: ExecutionContext) extends StrictLogging {
  import MetricsCloudUploader._

  /**
   * If the gateway does not reply within 60 seconds, the ask future fails and the Failure branch
   * logs it.
   */
  implicit val askTimeout: Timeout = 60.seconds

  private val metricFilePredicate = fs.getPathMatcher(s"regex:${METRIC_FILE_REGEX_TEMPLATE.format(customerId)}")

  def scan(): Unit = {
    if (cloudConfigManager.isMetricsUploadEnabled) {
      logger.debug("Scanning metric files to upload at path:={}", uploadDirSimple)
      // Listing runs on the implicit execution context, so scan returns at once.
      Future {
        val files = FileUtils.listFiles(uploadDirSimple)
        upload(files)
      }
    }
  }

  def upload(paths: Seq[Path]): Unit = {
    if (cloudConfigManager.isMetricsUploadEnabled) {
      val objects = paths.collect {
        case path if metricFilePredicate.matches(path) =>
          path.toUri -> generateS3Key(MetricsFileWriter.SIMPLE, path.getFileName.toString)
      }

      if (objects.nonEmpty) {
        val uploadRequest = UploadObjects(bucketName, objects, true)
        (cloudGateway ? uploadRequest).mapTo[UploadResponse] onComplete {
          case Success(UploadResponse(success, code, error)) => logger.info("Posted upload files success:={}, code:={}, error:={}", success, code, error)
          case Failure(ex) => logger.error(s"Failed uploading files:=${paths.mkString(",")}", ex)
        }
      }
    }
  }

  /**
   * Generate S3 key where file will be uploaded
   * Key is in the format raw/metricType/year/month/day/customerId/fileName
   *
   * @param metricType - which metric type folder the file belongs to
   * @param fileName   - filename used to extract time
   * @return S3 key
   */
  private def generateS3Key(metricType: String, fileName: String): String = {
    // Throws MatchError if the name has no _8-digits_4-digits run, since the file predicate only
    // requires digit runs of any length.
    val TIME_FORMAT_REGEX(year, month, day, hour, min) = fileName
    val dateSegment = s"$year/$month/$day"

    // Hour and minute are dropped, so files from one day share a folder:
    // raw/<type>/YYYY/MM/DD/<customerId>/<fileName>.
    s"""$FOLDER_NAME/$metricType/$dateSegment/$customerId/$fileName"""
  }
}
