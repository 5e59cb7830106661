package com.daldatix.utils.common.services

import com.typesafe.scalalogging.StrictLogging
import com.daldatix.utils.common.services.ServicesConfigurationJsonProtocol._
import spray.json._

import scala.util.control.NonFatal
import scala.io.Source

/**
 * Utility class to retrieve configurations of available services.
 */
object ServicesConfiguration extends StrictLogging {

  private val SERVICES_JSON_ENV_VARIABLE_KEY = "DALDATIX_SERVICES_FILE"

  private val DEFAULT_SERVICES_JSON_PATH = "/usr/share/daldatix-services/services.json"

  /**
   * The DALDATIX_SERVICES_FILE environment variable, when set, overrides the default services file
   * path.
   */
  private val servicesFilePath = EnvironmentVariable.getOptional(SERVICES_JSON_ENV_VARIABLE_KEY, DEFAULT_SERVICES_JSON_PATH)

  /**
   * Loaded once, when the object is first used. A missing or malformed file gives an empty map, so
   * getConfig then returns None for every service instead of throwing.
   */
  private val servicesConfigs: Map[String, ServiceConfig] = loadServiceJson(servicesFilePath)

  /**
   * Provides the configuration of the given service, if it exists.
   *
   * @param service service name.
   * @return [[Some(ServiceConfig)]] in case the service config exists or [[None]] otherwise.
   */
  def getConfig(service: String): Option[ServiceConfig] = servicesConfigs.get(service)

  final case class ServiceConfig(name: String, addresses: Seq[String], port: Int)

  private def loadServiceJson(path: String): Map[String, ServiceConfig] = {
    try {
      val source = Source.fromFile(path)
      val jsonStr = try source.mkString finally source.close()
      val json = jsonStr.parseJson
      logger.info("Loaded services configuration from {}:\n{}", path, json.prettyPrint)
      json.convertTo[Map[String, ServiceConfig]](serviceConfigurationFormat)
    } catch {
      // Only non-fatal errors are caught: an unreadable file, bad JSON, or content the format
      // rejects.
      case NonFatal(e) =>
        logger.info(s"Failed loading services json file from $path", e)
        Map.empty
    }
  }
}

object EnvironmentVariable {
  def getOptional[A](path: String, default: => A): A = {
    // An unset variable (getenv returns null) falls back to the default, which is evaluated only
    // in that case.
    Option(System.getenv(path)).map(_.asInstanceOf[A]).getOrElse(default)
  }
}
