package com.daldatix.utils.common.boot

import java.io.{Closeable, File}

import akka.actor.ActorSystem
import com.codahale.metrics.MetricRegistry
import com.daldatix.utils.common.boot.config.{TypesafeConfiguration, TypesafeConfigurationFactory}
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.typesafe.scalalogging.StrictLogging

/**
 * The start of a server application: main loads the configuration, builds the [[Environment]],
 * the actor system and the [[MetricMeasurer]], calls [[start]] and closes what it returns when
 * the JVM shuts down.
 */
trait Application extends StrictLogging {

  /**
   * Name of the actor system and of the configuration section the application reads.
   */
  def appName: String

  def start(environment: Environment, actorSystem: ActorSystem, metricMeasurer: MetricMeasurer): Closeable

  def main(args: Array[String]): Unit = {
    val rootConfig = TypesafeConfigurationFactory.load()
    val config = rootConfig.getConfig(appName)
    // A relative home directory is resolved against the working directory.
    val homeDirectory = new File(config.getString("home-directory")).getAbsoluteFile
    homeDirectory.mkdirs()

    val actorSystem = ActorSystem(appName, TypesafeConfiguration.toUnderlyingConfig(rootConfig))
    val metricMeasurer = new MetricMeasurer(new MetricRegistry)

    logger.info("Starting {} in {}", appName, homeDirectory)
    val closeable = start(Environment(homeDirectory, config), actorSystem, metricMeasurer)

    sys.addShutdownHook {
      logger.info("Stopping {}", appName)
      closeable.close()
    }
  }
}
