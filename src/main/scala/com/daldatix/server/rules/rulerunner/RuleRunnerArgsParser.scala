/*
 * Parses the rule-runner command line into an immutable RuleRunnerConfig. Constructing the parser
 * registers three commands: compile, run and display. Each command stores its action object in the
 * config and copies its parsed arguments into its own nested config. The nested configs of
 * commands not chosen stay at their defaults. A final check rejects a run in which no command was
 * given.
 */
package com.daldatix.server.rules.rulerunner

import java.io.File

import com.daldatix.utils.common.cli.{CliAppConfig, CliArgumentParser, LoggingConfig}

/**
 * A null action means no command was parsed, which is what checkConfig tests for.
 */
case class RuleRunnerConfig(action: RuleRunnerAction = null,
                            logging: LoggingConfig = LoggingConfig(),
                            compile: CompileActionConfig = CompileActionConfig(),
                            runCore: RunCoreActionConfig = RunCoreActionConfig(),
                            displayCore: DisplayCoreActionConfig = DisplayCoreActionConfig()) extends CliAppConfig[RuleRunnerConfig] {
  override def withLoggingConfig(config: LoggingConfig): RuleRunnerConfig = copy(logging = config)
}

/**
 * sourceFile stays null until the required argument is parsed; inputFile is an Option because
 * --input may be omitted.
 */
case class CompileActionConfig(sourceFile: File = null, inputFile: Option[File] = None)

case class RunCoreActionConfig(ruleName: String = null, inputFile: File = null)

case class DisplayCoreActionConfig(ruleName: String = null)

class RuleRunnerArgsParser extends CliArgumentParser[RuleRunnerConfig]("rule-runner", "a command line tool for executing rules") {
  override protected def emptyConfiguration: RuleRunnerConfig = RuleRunnerConfig()

  // compile <source-file> [--input <file>]
  compile()
  /**
   * Defined after the call above it, but the call runs in the constructor, so the command is
   * registered when the parser is built.
   */
  private def compile(): Unit = {
    action(RuleRunnerAction.COMPILE).children(
      arg[File]("<source-file>").text("the rule source file").required().action(
        (x, c) => c.copy(compile = c.compile.copy(sourceFile = x))).validateExists(),
      opt[File]("input").text("an input file to execute the rule with").action((x, c) => c.copy(
        compile = c.compile.copy(inputFile = Some(x)))).validateExists())
  }

  // run <rule-name> <input-file>
  runCore()
  private def runCore(): Unit = {
    action(RuleRunnerAction.RUN_CORE).children(
      arg[String](name = "<rule-name>").text("the rule name / unique identifier").required().action(
        (x, c) => c.copy(runCore = c.runCore.copy(ruleName = x))),
      arg[File](name = "<input-file>").text("the input file for the execution of the rule").required().action(
        (x, c) => c.copy(runCore = c.runCore.copy(inputFile = x))).validateExists())
  }

  // display <rule-name>
  displayCore()
  private def displayCore(): Unit = {
    action(RuleRunnerAction.DISPLAY_CORE).children(
      arg[String](name = "<rule-name>").text("the rule name / unique identifier").required().action(
        (x, c) => c.copy(displayCore = c.displayCore.copy(ruleName = x))))
  }

  // The check uses reference equality against null, so running rule-runner with no command fails
  // with this message.
  checkConfig { config =>
    if (config.action eq null)
      failure("must choose at least one command")
    else
      success
  }

  /**
   * Shared by all three commands: it registers a command named by argName and records that action
   * object in the config when the command is matched.
   */
  private def action(action: RuleRunnerAction) = {
    cmd(action.argName).text(action.description).action((_, c) => c.copy(action = action))
  }
}

/**
 * Sealed, so the only actions are the three objects below; argName is the word typed on the
 * command line.
 */
sealed abstract class RuleRunnerAction(val argName: String, val description: String)

object RuleRunnerAction {
  object COMPILE extends RuleRunnerAction("compile", "Compile a rule dynamically")
  object RUN_CORE extends RuleRunnerAction("run", "Run a core rule")
  object DISPLAY_CORE extends RuleRunnerAction("display", "Display the details of a core rule")
}
