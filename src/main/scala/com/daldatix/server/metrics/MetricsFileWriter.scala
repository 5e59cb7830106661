package com.daldatix.server.metrics

import java.io.{BufferedOutputStream, OutputStreamWriter}
import java.nio.file.StandardCopyOption._
import java.nio.file._
import java.text.SimpleDateFormat
import java.util.zip.GZIPOutputStream
import java.util.{Date, SimpleTimeZone}

import com.daldatix.apidata.metrics.{DoubleMetric, Metric}
import com.daldatix.server.metrics.MetricsFileWriter.{FileObject, MetricRecord}
import com.daldatix.utils.common.cloud.CloudConfigManager
import com.daldatix.utils.common.insight.ConnectivityService
import com.daldatix.utils.common.math.MathExtensions._
import com.typesafe.scalalogging.StrictLogging
import org.apache.commons.csv.{CSVFormat, CSVPrinter}
import org.joda.time.DateTime

import scala.concurrent.duration._

/**
  * A class that writes metrics into CSV files.
  *
  * when the rotation interval has passed, the metrics file is moved to one directory for upload, and all future metrics go to a newly created file.
  */

class MetricsFileWriter(cloudConfigManager: CloudConfigManager,
                        customerId: String,
                        cloudUploadDirectory: Path,
                        metricsWriteDirectory: Path,
                        rotationInterval: FiniteDuration,
                        onMetricFilesRotate: (Seq[Path]) => Unit,
                        metricTagsDao: MetricsTagsDao,
                        initialTimestamp: Long,
                        fs: FileSystem,
                        connectivityService: ConnectivityService) extends AutoCloseable with StrictLogging {

  private var fileSimple: Option[FileObject] = None

  /**
    * Handle incoming metrics, all metrics go to a single CSV file.
    * Rotate metrics every predefined period of time.
    *
    * @param metrics the to-be-written metrics.
    * @param now     current time.
    */
  def writeMetricsToFiles(metrics: Seq[Metric], now: Long = System.currentTimeMillis()): Unit = {
    // While disabled or offline, metrics are dropped and no file is opened.
    if(!cloudConfigManager.isMetricsUploadWriterEnabled || connectivityService.isOffline()){
      return
    }
    if (fileSimple.isEmpty) {
      fileSimple = Some(createCsvFile(MetricsFileWriter.SIMPLE, now))
    }
    // Rotation runs before writing so this batch lands in the fresh file.
    handleFileRotation(now)
    writeToFile(metrics, now)
  }

  private def writeToFile(metrics: Seq[Metric], now: Long) = {
    fileSimple.foreach(file => {
      metrics.foreach {
        // Only DoubleMetric values are written; other metrics are dropped.
        case doubleMetric: DoubleMetric =>
          val record: MetricRecord = toRecord(doubleMetric, now)
          // Column order follows CSV_SCHEMA; null Options print as empty fields and no header row
          // is written.
          file.csvPrinter.printRecord(record.deviceId,
            record.metricName,
            Double.box(record.value),
            Long.box(record.timestamp),
            record.identityTagsKeys,
            record.identityTagsValues.map(Long.box).orNull,
            Long.box(record.transmittedTime),
            record.metricType,
            record.vsName.map(Long.box).orNull,
            record.tags)
        case _ =>
          // ignore
      }
      file.csvPrinter.flush()
    })
  }

  private def handleFileRotation(now: Long) = {
    fileSimple.foreach(file => if (shouldRotateFile(file.lastRotation, rotationInterval.toMillis, now)) {
      val (created, rotated) = rotateFile(file, now)
      // The new file is installed before the callback runs, so a throwing callback still leaves
      // the writer on the new file.
      fileSimple = Some(created)
      onMetricFilesRotate(Seq(rotated))
    })
  }

  override def close(): Unit = {
    // The current file stays in metricsWriteDirectory and is not handed to onMetricFilesRotate.
    fileSimple.foreach(_.csvPrinter.close(true))
  }

  /**
    * This methods checks if rotation interval time has been passed, such file should be rotated.
    *
    * @param lastRotation     time where the last rotation happened, in millis.
    * @param rotationInterval the rotation interval setting, in millis.
    * @param now              current time.
    * @return true if the file should be rotated, false otherwise.
    */
  private def shouldRotateFile(lastRotation: Long, rotationInterval: Long, now: Long) = {
    // Rotation is due only once now is strictly after the floored lastRotation plus one interval,
    // so a write at exactly the boundary still goes to the old file.
    new DateTime(floorToFraction(lastRotation, rotationInterval)).plus(rotationInterval).isBefore(now)
  }

  /**
    * Moves the metric file to the upload directory and creates a new file in its place.
    *
    * @param file the metric file.
    * @param now  current time.
    * @return the new file for the metric type and the path of the rotated file.
    */
  private def rotateFile(file: FileObject, now: Long): (FileObject, Path) = {
    // The move needs the metricType subdirectory to exist under cloudUploadDirectory.
    val target = cloudUploadDirectory.resolve(file.metricType.concat("/")).resolve(file.path.getFileName)
    //must close the file to release it before we can move it.
    file.csvPrinter.close()
    // A same-named file already in the upload directory is overwritten.
    Files.move(file.path, target, REPLACE_EXISTING)
    (createCsvFile(file.metricType, now), target)
  }

  /**
    * create gZIP csv file for metric data capture.
    *
    * @param metricType - should be one of "simple" or "complex"
    * @param now        current time.
    * @return the created file object.
    */
  private def createCsvFile(metricType: String, now: Long) = {
    val path = fs.getPath(metricsWriteDirectory.toString, resolveZipFileName(metricType))

    // newOutputStream truncates an existing file, so a second file created within the same second
    // overwrites the first.
    if (!Files.exists(path)) {
      Files.createFile(path)
    }

    //create a new GZIP file
    val outStream =
      new OutputStreamWriter(new GZIPOutputStream(new BufferedOutputStream(Files.newOutputStream(path))))

    val csvPrinter = new CSVPrinter(outStream, CSVFormat.DEFAULT)
    FileObject(path, csvPrinter, metricType, now)
  }

  private def toRecord(metric: Metric, now: Long): MetricRecord = {
    //Lookup the value of these keys in the tags map and join to get the identifier value.
    val identityTags = metric.tags.get("im.identity-tags")
    val vsName = {
      val vs = metric.tags.get("vs.name").orElse(metric.tags.get("vs.id"))
      // vs.name wins over vs.id; a value with no key yields None and an empty column.
      if (vs.isEmpty) None else encrypt(vs.get)
    }

    /*
    * 1. Lookup the value of these keys in the tags map and join to get the identifier value
    * 2. Resolve the encrypted identity-tag value.
    * */
    val identifierValue = identityTags match {
      case Some(identityKeys) => // keys are pipe separated
        val identityValue = identityKeys.split("\\|") // list of keys
          .map((key: String) => {
          val identifierValue = metric.tags.get(key)
          // A missing key becomes an empty slot, so positions still line up with the keys; keys
          // "a|b" with only b present join to "|" followed by b's value.
          if (identifierValue.isDefined) identifierValue.get else ""
        }).mkString("|")
        encrypt(identityValue)
      case None => None
    }
    //encrypt tags
    var theTags: Map[String, Long] = metric.tags.filter(r => !MetricsFileWriter.EXCLUDE_TAGS.contains(r._1)).map {
      // get throws if metricTagsDao has no key for a tag value, so every non-excluded tag value
      // must already be known there.
      pair: (String, String) => pair.copy(_2 = encrypt(pair._2).get)
    }

    // Throws if the metric has no device-id tag.
    MetricRecord(
      deviceId = metric.tags("device-id"),
      metricName = metric.name,
      value = metric.value.asInstanceOf[Double],
      timestamp = metric.timeStamp,
      identityTagsKeys = identityTags.getOrElse(""),
      identityTagsValues = identifierValue,
      transmittedTime = now,
      metricType = MetricsFileWriter.SIMPLE,
      vsName = vsName,
      tags = theTags
    )
  }

  private def encrypt(value: String): Option[Long] = metricTagsDao.getKeyByValue(value)

  private def resolveZipFileName(metricType: String): String = {
    // date format is a simple date with no colons
    val dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss")
    dateFormat.setTimeZone(new SimpleTimeZone(2, "UTC"))
    customerId + "_" + dateFormat.format(new Date) + "_" + metricType + ".csv.gz"
  }
}

object MetricsFileWriter {
  def apply(
             customerId: String,
             cloudUploadDirectory: Path,
             metricsWriteDirectory: Path,
             onMetricFilesRotate: (Seq[Path]) => Unit,
             cloudConfigManager: CloudConfigManager,
             metricTagsDao: MetricsTagsDao,
             connectivityService: ConnectivityService,
             initialTimestamp: Long = System.currentTimeMillis(),
             fs: FileSystem = FileSystems.getDefault
           ): MetricsFileWriter = {

    val rotationInterval: FiniteDuration = cloudConfigManager.fileRotationInterVal
    new MetricsFileWriter(
      cloudConfigManager,
      customerId,
      cloudUploadDirectory,
      metricsWriteDirectory,
      rotationInterval,
      onMetricFilesRotate,
      metricTagsDao,
      initialTimestamp,
      fs,
      connectivityService
    )
  }

  /**
   * lastRotation is the time this file was created.
   */
  final case class FileObject(path: Path, csvPrinter: CSVPrinter, metricType: String, lastRotation: Long)

  val SIMPLE = "simple"
  val COMPLEX = "complex"

  val LINE_SEPARATOR = "\n"
  val COLUMN_SEPARATOR = ","
  val CSV_SCHEMA = Seq("device-id",
    "metric-name",
    "value",
    "timestamp",
    "identity-tags-keys",
    "identity-tags-values",
    "transmitted-time",
    "metricType",
    "vs-name",
    "tags")

  /**
   * These tags are left out of the tags column; device-id and identity tags have their own
   * columns.
   */
  val EXCLUDE_TAGS = Set("im.dstype.displaytype", "im.identity-tags", "im.dstype", "im.name", "im.step", "device-id", "live-config", "display-name")

  case class MetricRecord(deviceId: String,
                          metricName: String,
                          value: Double,
                          timestamp: Long,
                          identityTagsKeys: String,
                          identityTagsValues: Option[Long],
                          transmittedTime: Long,
                          metricType: String, // 'simple' or 'complex'
                          vsName: Option[Long], // if absent, will show as empty column
                          tags: Map[String, Long])

}
