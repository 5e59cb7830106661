/*
 * Command-line entry point for running rules. It loads the "daldatix-server" section of the
 * application config and parses the arguments. It then builds a logger from the parsed logging
 * options and hands the chosen action to a RuleRunner. Non-fatal failures during the action are
 * logged instead of ending the process with an exception.
 */
package com.daldatix.server.rules.rulerunner

import com.daldatix.utils.common.boot.config.{TypesafeConfiguration, TypesafeConfigurationFactory}
import com.daldatix.utils.common.cli.CliAppLoggerFactory
import com.daldatix.utils.common.cli.CliAppLoggerFactory.LoggerConverter

import scala.util.control.NonFatal

object RuleRunnerApp extends App {

  /**
   * Wires in a fresh argument parser and logger factory, so the class itself can be built with
   * other instances.
   */
  val app = new RuleRunnerApp(new RuleRunnerArgsParser(), new CliAppLoggerFactory())
  app.run(args)
}

class RuleRunnerApp(argsParser: RuleRunnerArgsParser, loggerFactory: CliAppLoggerFactory) {

  /**
   * The global config is loaded before the arguments are parsed, so a config load failure surfaces
   * even if the arguments turn out to be invalid.
   */
  def run(args: Array[String]): Unit = {
    // Used to load config parameters from the daldatix-server namespace
    val globalConfig = TypesafeConfigurationFactory.load().getConfig("daldatix-server")
    // Parse the arguments
    argsParser.parseArgs(args) match {
      case Some(config) => run(config, globalConfig)
      // When the arguments cannot be parsed, the run ends here without creating a logger or a
      // runner.
      case None =>
    }
  }

  private def run(config: RuleRunnerConfig, globalConfig: TypesafeConfiguration): Unit = {
    val logger = loggerFactory.createLogger("RuleRunner", config.logging.verbose, config.logging.noColor, config.logging.outputFile).asScalaLogger()
    logger.info("Starting rule runner")

    try {
      val runner = new RuleRunner(logger, globalConfig)

      config.action match {
        case RuleRunnerAction.COMPILE =>
          val compileConfig = config.compile
          // Giving an input file turns a plain compile into compile-then-run against that file.
          compileConfig.inputFile match {
            case Some(inputFile) => runner.compileAndRun(compileConfig.sourceFile, inputFile)
            case None => runner.compile(compileConfig.sourceFile)
          }
        case RuleRunnerAction.RUN_CORE => runner.runCoreRule(config.runCore.ruleName, config.runCore.inputFile)
        case RuleRunnerAction.DISPLAY_CORE => runner.findCoreRule(config.displayCore.ruleName)
      }

    } catch {
      // Only non-fatal throwables are caught, so the closing log line is still written for them,
      // while fatal errors propagate.
      case NonFatal(e) => logger.error("Error while executing rule runner", e)
    }

    logger.info("Existing")
  }
}
