/*
 * Reads per-mode cloud feature flags from the local Typesafe configuration and lets a remote JSON
 * override replace them while one is present. At construction it sends the gateway actor a watch
 * for this customer's object, passing setRemoteConfig as the callback. Each download result then
 * stores or clears the volatile override. The three enabled getters read that override first and
 * fall back to the local flags.
 */
package com.daldatix.utils.common.cloud

import akka.actor.ActorRef
import com.daldatix.apidata.json.JsonProtocol
import com.daldatix.utils.common.api.cloud.gateway.CloudGatewayApiClient.{FileDownloadError, FileDownloadResponse, FileDownloadSuccess}
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.typesafe.scalalogging.Logger
import spray.json.{JsValue, RootJsonReader, _}

import scala.concurrent.duration.FiniteDuration
import scala.util.Try

/**
  * Configures and manages accessibility to the Cloud Elastic components:
  * - cloud-metric-store
  * - metrics upload (to the cloud)
  *
  * The local settings are read per mode from these properties:
  * enabled
  * upload-enabled
  * write-enabled
  *
  * A remote config, watched through the cloud gateway, overrides the local settings while present.
  *
  * @param daldatixMode the mode whose configuration section is read
  */
class CloudConfigManager(cloudGatewayActor: ActorRef,
                         configuration: TypesafeConfiguration,
                         daldatixMode: String,
                         customerId: String) {

  /**
   * Volatile so that a write from the gateway callback becomes visible to threads calling the
   * getters.
   */
  @volatile
  private var cloudConfig: Option[CloudRemoteConfig] = None

  val metricsUploadBucketName = configuration.getString(s"metrics-upload.${daldatixMode}.bucket-name")
  val cloudConfigBucketName = configuration.getString(s"cloud-config.${daldatixMode}.bucket-name")
  val fileRotationInterVal: FiniteDuration = configuration.getDuration(s"metrics-upload.${daldatixMode}.file-rotation-interval")
  private val cloudMetricStoreEnabled: Boolean = configuration.getBoolean(s"cloud-metric-store.${daldatixMode}.enabled")
  private val metricsUploadEnabled: Boolean = configuration.getBoolean(s"metrics-upload.${daldatixMode}.upload-enabled")
  private val metricsUploadWriterEnabled: Boolean = configuration.getBoolean(s"metrics-upload.${daldatixMode}.write-enabled")

  // This call must stay below the vals, because the watch reads cloudConfigBucketName and a val is
  // still null until its line has run.
  instantiateScheduler()

  def isCloudMetricStoreEnabled: Boolean = {
    // With an override of disableDataLake = true this returns false whatever the local flag is;
    // with no override it returns the local flag.
    cloudConfig.map(c => !c.disableDataLake).getOrElse(cloudMetricStoreEnabled)
  }

  def isMetricsUploadEnabled: Boolean = {
    cloudConfig.map(c => !c.disableDataLake).getOrElse(metricsUploadEnabled)
  }

  def isMetricsUploadWriterEnabled: Boolean = {
    cloudConfig.map(c => !c.disableDataLake).getOrElse(metricsUploadWriterEnabled)
  }

  private def instantiateScheduler(): Unit = {
    val interval = configuration.getDuration(s"cloud-config.${daldatixMode}.watch-interval")

    // For a customerId of c1 the watched key is configurations/c1.
    val key = s"configurations/${customerId}"

    import CloudGatewayActor._
    cloudGatewayActor ! WatchObject(cloudConfigBucketName, key, interval, setRemoteConfig _)
  }

  /**
   * A JSON parse failure thrown inside map becomes a Failure, so it also clears the override in
   * the failed branch, as a gateway error code does.
   */
  private def setRemoteConfig(download: Try[FileDownloadResponse], logger: Logger): Unit = {
    download.map {
      case FileDownloadSuccess(content) =>
        val config = CloudRemoteConfigJsonReader.read(content.parseJson)
        cloudConfig = Some(config)
        logger.info("Cloud remote config updated, json = {}", config)
      case FileDownloadError(code) =>
        cloudConfig = None
        logger.info("Cloud remote config fetch error:={}, using local defaults", code)
    }.failed.foreach { ex =>
      cloudConfig = None
      logger.error("Cloud remote config not updated, settings according to local config", ex)
    }
  }
}

/** Message from cloud side to override local config */
final case class CloudRemoteConfig(disableDataLake: Boolean)

final case class CloudConfig(cloudMetricStoreEnabled: Boolean,
                             metricsUploadEnabled: Boolean,
                             metricsUploadWriteEnabled: Boolean)

object CloudRemoteConfigJsonReader extends RootJsonReader[CloudRemoteConfig] with JsonProtocol {
  override def read(json: JsValue): CloudRemoteConfig = {
    val fields = json.asJsObject.fields
    // Throws if the value is not an object, if disable_data_lake is missing, or if that field is
    // not a boolean.
    CloudRemoteConfig(fields("disable_data_lake").convertTo[Boolean])
  }
}
