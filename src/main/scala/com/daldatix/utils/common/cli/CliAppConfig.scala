package com.daldatix.utils.common.cli

import java.io.File

/**
 * Common configuration for each app using this library.
 */
trait CliAppConfig[A <: CliAppConfig[A]] {
  def logging: LoggingConfig

  /**
   * Returns the concrete type A, so app-specific settings survive the copy.
   */
  def withLoggingConfig(config: LoggingConfig): A
}

case class LoggingConfig(verbose: Boolean = false, noColor: Boolean = false, outputFile: Option[File] = None)
