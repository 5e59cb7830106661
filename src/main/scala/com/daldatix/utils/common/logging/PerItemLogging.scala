package com.daldatix.utils.common.logging

import java.lang.reflect.{InvocationHandler, InvocationTargetException, Method, Proxy}

import com.daldatix.utils.common.logging.SiftingLoggerFactory.SiftingLoggerSettings
import com.typesafe.scalalogging.Logger
import org.slf4j.MDC

import scala.collection.concurrent.TrieMap

/**
 * Loggers that write each item's messages to a file of its own,
 * <outputDir>/<filePrefix><item>.log, through one sifting logger keyed by discriminatorKey.
 *
 * @param name             name of the sifting logger
 * @param outputDir        directory of the files
 * @param filePrefix       start of every file name
 * @param discriminatorKey MDC key that holds the item while a message is logged
 */
class PerItemLogging(name: String, outputDir: String, filePrefix: String, discriminatorKey: String) {

  private lazy val siftingLogger = SiftingLoggerFactory.createSiftingLogger(
    name,
    SiftingLoggerSettings(discriminatorKey, name, outputDir, filePrefix))

  private val loggers = TrieMap.empty[String, Logger]

  /**
   * The logger of one item: every call sets the item as the MDC value of the discriminator key
   * for its duration.
   */
  def getLogger(item: String): Logger = loggers.getOrElseUpdate(item, Logger(itemLogger(item)))

  private def itemLogger(item: String): org.slf4j.Logger = {
    val handler = new InvocationHandler {
      override def invoke(proxy: Any, method: Method, args: Array[AnyRef]): AnyRef = {
        MDC.put(discriminatorKey, item)
        try method.invoke(siftingLogger, Option(args).getOrElse(Array.empty[AnyRef]): _*)
        catch {
          case e: InvocationTargetException => throw e.getCause
        } finally MDC.remove(discriminatorKey)
      }
    }
    Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[org.slf4j.Logger]), handler).asInstanceOf[org.slf4j.Logger]
  }
}
