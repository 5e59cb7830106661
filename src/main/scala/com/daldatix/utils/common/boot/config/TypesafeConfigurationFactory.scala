package com.daldatix.utils.common.boot.config

import com.typesafe.config.ConfigFactory

import scala.collection.JavaConverters._

/**
 * Loads the application configuration (application.conf, reference.conf and system properties).
 */
object TypesafeConfigurationFactory {

  def load(): TypesafeConfiguration = TypesafeConfiguration(ConfigFactory.load())

  /**
   * The overrides (path to value) take precedence over the loaded configuration.
   */
  def load(overrides: Map[String, AnyRef]): TypesafeConfiguration =
    TypesafeConfiguration(ConfigFactory.parseMap(overrides.asJava).withFallback(ConfigFactory.load()).resolve())
}
