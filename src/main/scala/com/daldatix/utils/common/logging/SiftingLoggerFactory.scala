package com.daldatix.utils.common.logging

import java.io.File
import java.nio.file.{Path, Paths}

import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.sift.{MDCBasedDiscriminator, SiftingAppender}
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.{Level, LoggerContext}
import ch.qos.logback.core.sift.AppenderFactory
import ch.qos.logback.core.{Context, FileAppender, OutputStreamAppender}
import com.typesafe.scalalogging.StrictLogging
import org.slf4j.LoggerFactory

import scala.util.control.NonFatal

/**
 * A utility class for building a new logger that uses SiftingAppender.
 * This is used where we want to log into separate log files (named by a discriminator value),
 * based on some discriminator value that we extract from the context (MDC - Mapped Diagnostic Context).
 */
object SiftingLoggerFactory extends StrictLogging {

  val DEFAULT_LEVEL = "INFO"
  val DEFAULT_LOG_FILE_PREFIX = ""
  val DEFAULT_LOG_FILE_EXTENSION = ".log"
  val DEFAULT_ENCODER_PATTERN = "%-5level [%date{ISO8601, UTC}] %logger: %message%n"

   /**
   * Creates a new (Sifting) logger to be used.
   *
    * @param name     the logger's name, this should be unique so the logger context will create a new instance.
    * @param settings the various settings to be used with this Logger, see [[SiftingLoggerSettings]].
    * @return a new logger that can be used.
    */
   def createSiftingLogger(name: String, settings: SiftingLoggerSettings): ch.qos.logback.classic.Logger = {
     // This cast only succeeds when SLF4J is bound to logback. With any other binding it throws
     // ClassCastException.
     val context: LoggerContext = LoggerFactory.getILoggerFactory.asInstanceOf[LoggerContext]

     val siftingAppender = createSiftingAppender(context, settings)
     val appenderFactory = createAppenderFactory(settings)
     siftingAppender.setAppenderFactory(appenderFactory)

     // The factory must be set before start. An appender that is not started silently drops
     // events.
     siftingAppender.start() // remember to start the appender!

     val siftLogger = context.getLogger(name)
     siftLogger.addAppender(siftingAppender)
     siftLogger.setAdditive(false) //keep this to 'false' so we don't get the logs in upper level (root) logger.
     // Level.valueOf does not fail on an unknown name. It falls back to DEBUG.
     siftLogger.setLevel(Level.valueOf(settings.defaultLevel))
     siftLogger
   }

   def releaseLogger(siftLogger: ch.qos.logback.classic.Logger): Unit = {
     //stop the actual 'russian doll': the logger's appenders
     try {
       logger.info(s"trying to stop sifting logger ${siftLogger.getName}")
       // This detaches and stops only this logger's appenders. The shared context and the
       // other loggers in it keep writing.
       siftLogger.detachAndStopAllAppenders()
     } catch {
       // Failures are only logged and never reach the caller.
       case NonFatal(ex) => logger.error("Failed stopping logger", ex)
     }
   }

   final case class SiftingLoggerSettings(
                                           /**
                                            * key to be used in order to discriminate and create different log files.
                                            * Note: sometimes also referred as 'sifting key'/'sifting value'
                                            */
                                           discriminatorKey: String,
                                           /**
                                            * if we can't find the [[discriminatorKey]] within the current context,
                                            * this will be the default value to be used. must not be NULL!!
                                            */
                                           discriminatorDefaultValue: String,
                                           /**
                                            * where to create the output logs.
                                            */
                                           outputDir: String,
                                           /**
                                            * what file prefix to use.
                                            * Final .log file will be <prefix><discrimiator-value>.log
                                            */
                                           filePrefix: String = DEFAULT_LOG_FILE_PREFIX,
                                           fileExtension: String = DEFAULT_LOG_FILE_EXTENSION,
                                           /**
                                            * default logger level
                                            */
                                           defaultLevel: String = DEFAULT_LEVEL,
                                           /**
                                            * optional: supply an encoder pattern. if none is supplied, a default one will be used.
                                            */
                                           encoderPattern: String = DEFAULT_ENCODER_PATTERN
                                         )

   private def createSiftingAppender(context: LoggerContext, settings: SiftingLoggerSettings): SiftingAppender = {
     //internals, required.
     val siftAppender = new SiftingAppender()
     // For example, key "device" gives the name "SIFT-DEVICE". toUpperCase uses the default
     // locale.
     siftAppender.setName(s"SIFT-${settings.discriminatorKey.toUpperCase}")
     siftAppender.setContext(context)

     //mapping between the discriminator 'value' and the logback configuration.
     val discriminator = new MDCBasedDiscriminator()
     discriminator.setKey(settings.discriminatorKey)
     // Events whose MDC lacks the key are routed here, so this value also becomes a file name.
     discriminator.setDefaultValue(settings.discriminatorDefaultValue)
     discriminator.start() //like Appender, Discriminator must be started too
     siftAppender.setDiscriminator(discriminator)

     siftAppender
   }

   /**
    * creates the factory to be used by the SiftingAppender
    */
   private def createAppenderFactory(settings: SiftingLoggerSettings) = new AppenderFactory[ILoggingEvent] {
     //required implementation, invoked for each new discriminating value
     override def buildAppender(context: Context, discriminatingValue: String): OutputStreamAppender[ILoggingEvent] = {
       // This is called once for each new discriminating value, and that value becomes part of the
       // file name.
       val outputFile = appenderOutputPath(settings, discriminatingValue).toFile

       // log encoder
       val encoder = createLogEncoder(settings)
       encoder.setContext(context)
       // The encoder is started before the appender, because the appender starts with the encoder
       // it was given.
       encoder.start()

       // log appender
       val appender = createLogAppender(outputFile)
       appender.setContext(context)
       appender.setEncoder(encoder)
       appender.start()

       appender
     }
   }

   private def createLogEncoder(settings: SiftingLoggerSettings) = {
     val encoder = new PatternLayoutEncoder
     encoder.setPattern(settings.encoderPattern)
     encoder
   }

   private def createLogAppender(outputFile: File): OutputStreamAppender[ILoggingEvent] = {
     // FileAppender appends by default, so an existing file for the same value keeps growing.
     val appender = new FileAppender[ILoggingEvent]
     appender.setFile(outputFile.toString)
     appender
   }

   private def appenderOutputPath(settings: SiftingLoggerSettings, discriminatingValue: String): Path = {
     // For example, prefix "dev-", value "fw1" and extension ".log" with outputDir "logs" give
     // "logs/dev-fw1.log". With the default empty prefix, the result is "fw1.log".
     val fileSuffix = s"${settings.filePrefix}$discriminatingValue${settings.fileExtension}"
     Paths.get(settings.outputDir, fileSuffix)
   }
 }
