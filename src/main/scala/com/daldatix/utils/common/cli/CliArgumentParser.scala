package com.daldatix.utils.common.cli

import java.io.File

import scopt.OptionDef

import scala.util.Try

/**
 * A common parent class to all [[scopt]] based CLI apps
 *
 * @param programName the application's name
 * @param description a description of the application's goal
 * @tparam A the configuration type for this CLI application.
 */
abstract class CliArgumentParser[A <: CliAppConfig[A]](programName: String, description: String)
  extends scopt.OptionParser[A](programName) {

  // Register the header, help and common options on construction
  headAndHelp()
  // These run during the superclass constructor, before any subclass fields are set, so overrides
  // must not read subclass vals.
  globals()

  //
  // Parse the arguments for this application
  //
  def parseArgs(args: Seq[String]): Option[A] = parse(args, emptyConfiguration)

  //
  // Override this method in order to return an empty configuration object
  //
  protected def emptyConfiguration: A

  /**
   * Adds the common header for the application and the help text.
   *
   * NOTE: this is separated from the globals since in some CLI applications there are sub-commands, and this
   * method should only be called once - at top level.
   */
  protected def headAndHelp(): Unit = {
    val ver = getPackageVersion().getOrElse("unknown")
    head(s"$programName: $description, version: $ver")
    help("help").text("prints this usage text")
    version("version").text("prints this header text")
  }

  /**
   * Adds the common options across all [[CliArgumentParser]] apps
   *
   * NOTE: This methods should be called for every sub-command of the application, otherwise the parsing of these
   * common arguments will fail when used within the sub-command context
   */
  protected def globals(): Unit = {
    // Each option copies the current logging config, so flags given earlier keep their values.
    opt[Unit]("verbose")
      .text("display a verbose output")
      .action((_, c) => c.withLoggingConfig(c.logging.copy(verbose = true)))

    opt[Unit]("no-color")
      .text("display log output without colors")
      .action((_, c) => c.withLoggingConfig(c.logging.copy(noColor = true)))

    // Option(x) turns a null file into None, which means console output.
    opt[File]('o', "out")
      .valueName("< file>")
      .text("output file (will print to console if no file is set)")
      .action((x, c) => c.withLoggingConfig(c.logging.copy(outputFile = Option(x))))
  }

  /**
   * Option guards a null package, and Try keeps any failure here from breaking parser
   * construction.
   */
  private def getPackageVersion() = Try(Option(getClass.getPackage).flatMap(p => Option(p.getImplementationVersion))).toOption.flatten

  /**
   * Lets `opt[File](...).validateExists()` be chained; the check runs at parse time and also
   * accepts directories.
   */
  implicit protected class OptionDefExtensions[C <: CliAppConfig[C]](options: OptionDef[File, C]) {
    def validateExists(): OptionDef[File, C] = {
      options.validate(file => if (file.exists()) success else failure(s"File doesn't exist: $file"))
    }
  }
}

object CliArgumentParser extends Serializable
