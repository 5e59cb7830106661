/*
 * Loads a rule, either compiled from a file or found by name among the static factory's rules, and
 * runs it once against input parsed from a file, logging each resulting status. compile and
 * findCoreRule log a summary built by prettify before the private execute reads and parses the
 * input and evaluates the rule with a FixedInputRuleExecutor.
 */
package com.daldatix.server.rules.rulerunner

import java.io.File
import java.nio.file.Files

import com.daldatix.server.rules.Rule
import com.daldatix.server.rules.library.ConditionParserConfig
import com.daldatix.server.rules.library.yamlrules.{YamlRuleProcessor, YamlRuleProcessorConfig}
import com.daldatix.server.rules.library.TagsStoreConditionBuilderConfig
import com.daldatix.server.rules.library.ConditionExpressionBuilderConfig
import com.daldatix.server.rules.manager.factory.{ RuleCompilationException, RuntimeRuleCompiler, StaticRuleFactory }
import com.daldatix.server.rules.manager.FixedInputRuleExecutor
import com.daldatix.utils.common.boot.config.TypesafeConfiguration

import scala.collection.JavaConverters._
import com.typesafe.scalalogging.Logger

import scala.util.Properties

/**
 * Compiles or looks up a rule and runs it against input read from a file.
 */
class RuleRunner(
  logger:            Logger,
  globalConfig:      TypesafeConfiguration,
  compiler:          RuntimeRuleCompiler         = new RuntimeRuleCompiler(),
  staticRuleFactory: StaticRuleFactory           = new StaticRuleFactory(),
  inputParser:       RuleExecutionInputParser    = new RuleExecutionInputParser(),
  statusPrinter:     RuleStatusPrinter           = new RuleStatusPrinter(),
  yamlRuleProcessor: YamlRuleProcessor           = new YamlRuleProcessor(YamlRuleProcessorConfig(
    conditionParserConfig = ConditionParserConfig(),
    tagsStoreConditionBuilderConfig = TagsStoreConditionBuilderConfig(),
    ConditionExpressionBuilderConfig()))) {

  /**
   * In case of a compilation failure, will throw an exception
   *
   * @throws RuleCompilationException In case there's a compilation error.
   */
  @throws[RuleCompilationException]
  def compile(ruleFile: File): Rule = {
    val ruleCode = readFile(ruleFile)

    logger.info("Compiling rule...")
    // Only a path ending exactly in .yaml goes to the YAML processor; anything else, including
    // .yml or .YAML, is handed to the runtime compiler as rule code.
    val rule = if (ruleFile.getPath.endsWith(".yaml"))
      yamlRuleProcessor.createRuleFromYamlString(ruleCode)
    else
      compiler.compile(ruleCode)

    logger.info(
      s"""Compiled rule:
         |
         |${prettify(rule)}
      """.stripMargin)

    rule
  }

  /**
   * In case of an error, will throw an exception
   *
   * @throws RuleCompilationException in case of compilation error.
   * @throws RuleInputParsingException in case the input file cannot be parsed.
   */
  @throws[RuleCompilationException]
  @throws[RuleInputParsingException]
  def compileAndRun(ruleFile: File, inputFile: File): Unit = {
    val rule = compile(ruleFile)
    execute(rule, inputFile)
  }

  /**
   * @throws IllegalArgumentException in case there's no such core rule.
   * @throws RuleInputParsingException in case the input file cannot be parsed.
   */
  @throws[IllegalArgumentException]
  @throws[RuleInputParsingException]
  def runCoreRule(name: String, inputFile: File): Unit = {
    val rule = findCoreRule(name)
    execute(rule, inputFile)
  }

  /**
   * @throws IllegalArgumentException in case there's no rule with that name.
   */
  @throws[IllegalArgumentException]
  def findCoreRule(name: String): Rule = {
    logger.info("Loading rules and searching for: {}", name)

    // create is called on each lookup; find returns the first rule whose metadata name equals the
    // argument exactly, so with duplicate names the earlier one wins, and no match raises
    // IllegalArgumentException.
    staticRuleFactory.create().find(_.metadata.name == name) match {
      case Some(rule) =>
        logger.info(
          s"""Found rule:
               |${prettify(rule)}
            """.stripMargin)
        rule
      case None => throw new IllegalArgumentException(s"No core rule named: $name")
    }
  }

  @throws[RuleInputParsingException]
  private def execute(rule: Rule, inputFile: File): Unit = {
    val rawInput = readFile(inputFile)

    logger.info("Parsing input")
    val input = inputParser.parse(rawInput)

    logger.info("Executing rule")
    // The executor is built from the parsed input and the global config, and the rule is evaluated
    // at the current wall-clock time rather than at a scheduler fire time.
    val executor = new FixedInputRuleExecutor(input, globalConfig)
    val evaluation = executor.execute(rule, System.currentTimeMillis())
    logger.info("Rule executed successfully")

    // Each status goes on its own log line; an evaluation with no statuses logs nothing after the
    // success message.
    for (status <- evaluation.all) {
      logger.info(statusPrinter.print(status, rule))
    }
  }

  private def prettify(rule: Rule): String = {
    def prettifyCategories(categories: Iterable[_]): String = {
      categories.mkString("[", ",", "]")
    }

    // The text starts with a newline, so the block opens with a line holding only the dash and a
    // tab, and every detail line gets one leading tab.
    def prettifyParameter(parameter: com.daldatix.server.params.ParameterDefinition): String = {
      val text = s"""
          |Name: ${parameter.getName}
          |Friendly name: ${parameter.getFriendlyName}
          |Description: ${parameter.getDescription}
          |Category: ${parameter.getCategory}
          |Type: ${parameter.getUiType}
          |Default: ${parameter.getDefaultValue.asString()}"""
        .stripMargin
      "-" + text.linesIterator.map("\t" + _).mkString("\n")
    }

    // Parameter blocks are indented once more, leaving detail lines with two leading tabs; a rule
    // with no parameters leaves this empty.
    val parameters = rule.metadata.configParams.toSeq
      .map(prettifyParameter)
      .flatMap(_.linesIterator.map("\t" + _))
      .mkString("\n")

    // An absent execution interval is shown as DEFAULT, and categories are joined inside brackets
    // with commas, for example [a,b].
    s"""Name: ${rule.metadata.name}
      |Friendly name: ${rule.metadata.friendlyName}
      |Description: ${rule.metadata.description}
      |Categories: ${prettifyCategories(rule.metadata.categories)}
      |Default Action: ${rule.metadata.defaultAction}
      |Severity: ${rule.metadata.defaultSeverity}
      |Interval: ${rule.metadata.executionInterval.getOrElse("DEFAULT")}
      |Parameters:
      |$parameters"""
  }

  private def readFile(file: File): String = {
    logger.info("Reading file: {}", file)
    // Reads the whole file into memory and joins its lines with the platform separator, so the
    // file's own line endings and any final newline are not kept.
    Files.readAllLines(file.toPath).asScala.mkString(Properties.lineSeparator)
  }
}
