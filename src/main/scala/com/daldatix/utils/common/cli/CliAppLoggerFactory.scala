package com.daldatix.utils.common.cli

import java.io.File
import java.nio.file.Paths

import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.sift.{MDCBasedDiscriminator, SiftingAppender}
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.{Level, Logger, LoggerContext}
import ch.qos.logback.core.{ConsoleAppender, Context, FileAppender, OutputStreamAppender}
import com.typesafe.scalalogging.{Logger => ScalaLogger}
import org.slf4j.LoggerFactory
import CliAppLoggerFactory._
import ch.qos.logback.core.sift.AppenderFactory

import scala.collection.JavaConverters._

class CliAppLoggerFactory {

  /**
    * Creates a logger for a CLI app.
    *
    * @param name       The name of the logger
    * @param verbose    Should verbose messages be printed
    * @param noColor    Should console output be monochrome
    * @param outputFile Output file for the logger
    * @return Logger for CLI
    */
  def createLogger(name: String, verbose: Boolean, noColor: Boolean, outputFile: Option[File]): Logger = {
    // Throws ClassCastException if logback is not the SLF4J binding.
    val context = LoggerFactory.getILoggerFactory.asInstanceOf[LoggerContext]

    // Register the custom pattern converters
    val ruleRegistry = Map("colors" -> "com.daldatix.utils.common.cli.HighlightingCompositeConverter",
      "exception" -> "com.daldatix.utils.common.cli.CustomExceptionConverter")
    // This registry must be in the context before encoder.start(), because the pattern is parsed
    // at start and %colors and %exception would otherwise be unknown conversion words.
    context.putObject("PATTERN_RULE_REGISTRY", ruleRegistry.asJava)

    val encoder = createLogEncoder(verbose, jsonPrint = false, noColor)
    encoder.setContext(context)

    encoder.start()

    // Create the log appender
    val appender = createLogAppender(outputFile)
    appender.setContext(context)
    appender.setEncoder(encoder)
    appender.start()

    // Get the logger by name, add the appender and set log level
    val logger = context.getLogger(name)
    // The appender is also attached to root through the loop below. Without this, each event of
    // this logger would be printed a second time through root.
    logger.setAdditive(false)

    // This is a snapshot of the loggers that exist now, including root. Loggers created after this
    // call get neither the appender nor the level below.
    val loggerList = context.getLoggerList.asScala
    // Only root and non-additive loggers get the appender, so each event reaches it exactly once.
    loggerList.filter(l => !l.isAdditive || l.getName == org.slf4j.Logger.ROOT_LOGGER_NAME).foreach(_.addAppender(appender))

    // The named logger is also in loggerList, so its INFO level must be set after the ERROR loop
    // or it would be overwritten.
    if (verbose) {
      loggerList.foreach(_.setLevel(Level.DEBUG))
    } else {
      loggerList.foreach(_.setLevel(Level.ERROR))
      logger.setLevel(Level.INFO)
    }

    // return the logger
    logger
  }

  /**
    * Creates a logger whose output is sifted per discriminator value, so that
    * it can be used for per-device logging
    *
    * @param name         The name of the logger
    * @param settings     Settings for creating a sifting appender
    * @param verbose      Should verbose messages be printed
    * @param outputDir    Optional output directory for the created log files.
    *                     If not provided, all messages will be logged to the console
    * @return Sifting logger
    */
  def createSiftingLogger(name: String, settings: CliSiftingLoggerSettings, verbose: Boolean, outputDir: Option[String]): Logger = {
    val context = LoggerFactory.getILoggerFactory.asInstanceOf[LoggerContext]

    val siftingAppender = createSiftingAppender(context, settings)
    val appenderFactory = createAppenderFactory(verbose, settings.filePrefix, outputDir)
    siftingAppender.setAppenderFactory(appenderFactory)
    // The discriminator and appender factory must both be set before start, because
    // SiftingAppender reads them when it starts.
    siftingAppender.start()

    // Get the logger by name, add the appender and set log level
    val logger = context.getLogger(name)
    // Clears appenders from any earlier call with the same name, so repeated calls don't leave
    // several sifting appenders attached.
    logger.detachAndStopAllAppenders()
    logger.addAppender(siftingAppender)
    logger.setAdditive(false)

    val loggerLevel = if (verbose) Level.DEBUG else Level.INFO
    logger.setLevel(loggerLevel)

    // return the logger
    logger
  }

  /**
    * Creates the logback encoder that formats the output logging.
    *
    * @param verbose    Should verbose messages be recorded (with the elapsed time)
    * @param jsonPrint  Should only the plain message be printed (overrides the <code>verbose</code> and <code>noColor</code> parameters)
    * @param noColor    Should the message not be colored
    * @return Log encoder
    */
  private def createLogEncoder(verbose: Boolean, jsonPrint: Boolean, noColor: Boolean): PatternLayoutEncoder = {
    val encoder = new PatternLayoutEncoder()

    // When jsonPrint is set, verbose and noColor are ignored.
    val pattern = if (jsonPrint) {
      JSON_LOGGER_PATTERN
    } else {
      if (verbose && noColor) {
        LOGGER_VERBOSE_PATTERN
      } else if (verbose && !noColor) {
        LOGGER_VERBOSE_COLOR_PATTERN
      } else if (!verbose && noColor) {
        LOGGER_NON_VERBOSE_PATTERN
      } else {
        LOGGER_NON_VERBOSE_COLOR_PATTERN
      }
    }

    encoder.setPattern(pattern)
    encoder
  }

  /**
    * Creates an OutputStreamAppender (logback).
    *
    * @param outputFile Output file for the logger. If not specified, creates a console appender
    * @return OutputStreamAppender
    */
  private def createLogAppender(outputFile: Option[File]): OutputStreamAppender[ILoggingEvent] = {
    outputFile match {
      case Some(file) =>
        val appender = new FileAppender[ILoggingEvent]()
        appender.setFile(file.toString)
        appender
      case None =>
        new ConsoleAppender[ILoggingEvent]()
    }
  }

  /**
    * Creates a logback SiftingAppender using MDC, with the discriminator key and
    * default value provided in the settings
    *
    * @param context  The logger context
    * @param settings Settings for the sifting appender
    * @return Sifting appender for logback
    */
  private def createSiftingAppender(context: LoggerContext, settings: CliSiftingLoggerSettings): SiftingAppender = {
    val siftAppender = new SiftingAppender

    // For example, key "device" gives "SIFT-DEVICE".
    siftAppender.setName("SIFT-" + settings.discriminatorKey.toUpperCase)
    siftAppender.setContext(context)

    val discriminator = new MDCBasedDiscriminator()
    discriminator.setKey(settings.discriminatorKey)
    discriminator.setDefaultValue(settings.discriminatorDefaultValue)
    discriminator.start()

    siftAppender.setDiscriminator(discriminator)
    siftAppender
  }

  /**
    * Creates an AppenderFactory for sifting appenders
    *
    * @param verbose    Should verbose messages be recorded
    * @param filePrefix Optional prefix for the names of the output files
    * @param outputDir  Full path to the directory of the output files. If not provided, logging messages
    *                   will be written to the console
    * @return Appender factory
    */
  private def createAppenderFactory(verbose: Boolean, filePrefix: Option[String], outputDir: Option[String]) = new AppenderFactory[ILoggingEvent]() {
    // Called once for each new discriminator value. Events without the MDC key are routed under
    // the default value from the settings.
    override def buildAppender(context: Context, discriminatingValue: String): OutputStreamAppender[ILoggingEvent] = {

      // With dir "/tmp/logs", prefix Some("dev-") and value "fw1", the file is
      // /tmp/logs/dev-fw1.log. With no prefix it is /tmp/logs/fw1.log. With no outputDir, the
      // appender writes to the console.
      val outputFile = outputDir.map(dir => Paths.get(dir,
        filePrefix.getOrElse(DEFAULT_SIFT_LOGGER_PREFIX) + discriminatingValue + LOG_EXTENSION).toFile)

      // Sift logger always prints the plain message, monochrome
      val encoder = createLogEncoder(verbose, jsonPrint = true, noColor = true)
      encoder.setContext(context)
      encoder.start()

      val appender = createLogAppender(outputFile)
      appender.setContext(context)
      appender.setEncoder(encoder)
      appender.start()

      appender
    }
  }
}

object CliAppLoggerFactory {
  /**
   * %nopex stops logback from appending the stack trace on its own, since %exception already
   * renders it.
   */
  private val LOGGER_VERBOSE_COLOR_PATTERN = "%colors(%d %r %-7level-- %msg %exception) %nopex%n"
  private val LOGGER_NON_VERBOSE_COLOR_PATTERN = "%colors(%d %-7level-- %msg %exception) %nopex%n"
  private val LOGGER_VERBOSE_PATTERN = "%d %r %-7level-- %msg %exception %nopex%n"
  private val LOGGER_NON_VERBOSE_PATTERN = "%d %-7level-- %msg %exception %nopex%n"
  private val JSON_LOGGER_PATTERN = "%msg %exception %n"
  private val DEFAULT_SIFT_LOGGER_PREFIX = ""
  private val LOG_EXTENSION = ".log"

  /**
   * Wraps the logger as AnyVal, so the conversion avoids allocating a wrapper in most uses.
   */
  implicit class LoggerConverter(val logger: Logger) extends AnyVal {
    def asScalaLogger(): ScalaLogger = {
      ScalaLogger(logger)
    }
  }

}

case class CliSiftingLoggerSettings(discriminatorKey: String,
                                    discriminatorDefaultValue: String,
                                    filePrefix: Option[String])
