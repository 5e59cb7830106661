/*
 * Builds the full rule set at startup by merging built-in static rules, rules read from an
 * override directory, yaml rules read from a base directory, and system rules. RuleFactory.create
 * drives the order: the static rules load first and win every name clash, override rules beat base
 * yaml rules, and system rules are added last without any name check. FileSystemRuleFactory walks
 * a directory, and for each matching file it either parses yaml or compiles source. A file that
 * fails yields nothing and does not stop the load. The counts are then sent to the insights logger
 * as a KnowledgeRules event.
 */
package com.daldatix.server.rules.manager.factory

import java.nio.file.Path

import com.daldatix.server.rules.library.PerDeviceRule
import com.daldatix.server.rules.library.yamlrules.{YamlRuleParseException, YamlRuleProcessor}
import com.daldatix.server.rules.{Rule, RuleLogging}
import com.daldatix.server.sensor.Manager
import com.daldatix.utils.common.filesystem.FileUtils
import com.daldatix.utils.common.insight.{InsightEvent, InsightsLogger}
import com.typesafe.scalalogging.StrictLogging
import spray.json._

import scala.util.control.NonFatal

class RuleFactory(staticFactory: StaticRuleFactory, fsFactory: FileSystemRuleFactory,
				  insightsLogger: InsightsLogger, systemRuleFactory: SystemRuleFactory) extends RuleLogging with StrictLogging {

	def create(rulesOverwriteDirectory: String, yamlBaseDirectory: String): Set[Rule] = {
		generalRuleLog.info("Loading core rules")
		val staticRules = staticFactory.create()
		generalRuleLog.info("Loading override rules from directory '{}'", rulesOverwriteDirectory)
		val loadedOverwriteRules = fsFactory.readRulesFromDirectory(rulesOverwriteDirectory)
		generalRuleLog.info("Remove duplicate override rules")
		val loadedOverwriteRulesWithoutDuplicatedStaticRules = filterDuplicateRules(loadedOverwriteRules, staticRules)
		generalRuleLog.info("Loading yaml rules from directory '{}'", yamlBaseDirectory)
		// Base rules are read from yaml files only, so .rule and .scala files there are ignored.
		val loadedBaseRules = fsFactory.readOnlyYamlRulesFromDirectory(yamlBaseDirectory)
		generalRuleLog.info("Remove duplicate base rules")
		val loadedBaseRulesWithoutDuplicatedStaticRules = filterDuplicateRules(loadedBaseRules, staticRules)
		val loadedBaseRulesWithoutDuplicatedStaticAndOverwriteRules = filterDuplicateRules(loadedBaseRulesWithoutDuplicatedStaticRules, loadedOverwriteRulesWithoutDuplicatedStaticRules)
		generalRuleLog.info("Loading system rules")
		val systemRules = systemRuleFactory.create()
		// System rules are merged unfiltered; any clash with the other sets is resolved only by
		// Set equality, not by name.
		val rules = staticRules ++ loadedBaseRulesWithoutDuplicatedStaticAndOverwriteRules ++ loadedOverwriteRulesWithoutDuplicatedStaticRules ++ systemRules
		generalRuleLog.info("Complete rule loading. number of rules {}", rules.size)
		// The base and override counts are taken before duplicate removal, so they can sum to more
		// than the total.
		reportToInsight(staticRules.size, loadedBaseRules.size, loadedOverwriteRules.size, rules.size)
		rules
	}

	private def reportToInsight(staticRulesCount: Int, templateBasedRulesCount: Int, overwriteRulesCount: Int, totalRulesCount: Int): Unit = {
		val overwriteRules = KnowledgeRules(Manager.getCustomerId, staticRulesCount, templateBasedRulesCount, overwriteRulesCount, totalRulesCount)
		insightsLogger.append(overwriteRules)
	}

	/**
	 * Drops every rule whose name appears in the second set, then keeps one rule per remaining
	 * name. With {A, B, B2 named B} against {A}, it logs A and B, and returns one B.
	 */
	private def filterDuplicateRules(loadedFsRules: Set[PerDeviceRule], staticRules: Set[PerDeviceRule]): Set[PerDeviceRule] = {
		val (fsRulesDuplicateOfStatic, fsUniqueRules) = loadedFsRules.partition(rule => staticRules.exists(_.metadata.name == rule.metadata.name))
		fsRulesDuplicateOfStatic.foreach { rule => generalRuleLog.info(s"Duplicate rule: ${rule.metadata.name}") }
		fsUniqueRules.groupBy(_.metadata.name).map { case (name, rules) =>
			if (rules.size > 1) generalRuleLog.info(s"Duplicate dynamic rules: $name")
			rules.head
		}.toSet
	}
}

class FileSystemRuleFactory(compiler: RuntimeRuleCompiler, yamlRuleProcessor: YamlRuleProcessor) extends RuleLogging with StrictLogging {
	import FileSystemRuleFactory._

	def readRulesFromDirectory(ruleDirectoryPath: String): Set[PerDeviceRule] = {
		logger.info("Reading rules from {}", ruleDirectoryPath)
		val rules = FileUtils.walkFileTreeAndParse(ruleDirectoryPath)(buildRuleFromFile)(isRuleFile(onlyYamls = false)).flatten
		logger.info("Read {} rules", rules.size)
		// Among rules sharing a name, sortBy(!isYaml) puts yaml-built rules first, because false
		// sorts before true. A name found in both x.yaml and x.rule therefore resolves to the yaml
		// rule.
		rules.groupBy(_._1.metadata.name).mapValues(_.toSeq.sortBy(!_._2).map(_._1).head).values.toSet
	}

	def readOnlyYamlRulesFromDirectory(ruleDirectoryPath: String): Set[PerDeviceRule] = {
		logger.info("Reading only yaml rules from {}", ruleDirectoryPath)
		val rules = FileUtils.walkFileTreeAndParse(ruleDirectoryPath)(buildRuleFromYaml)(isRuleFile(onlyYamls = true)).flatten
		logger.info("Read {} rules", rules.size)
		rules
	}

	/**
	 * Hidden files are always rejected. Yaml files are always accepted, and .rule and .scala files
	 * are accepted only when onlyYamls is false.
	 */
	private def isRuleFile(onlyYamls: Boolean)(file: Path): Boolean = {
		val fileName = file.toFile.getName
		!fileName.startsWith(HiddenFilePrefix) &&
			  (((fileName.endsWith(RuleFileSuffix) || fileName.endsWith(ScalaFileSuffix)) && !onlyYamls) ||
				fileName.endsWith(YamlFileSuffix))
	}

	/**
	  * @return the rule and whether it was built from a yaml file
	  */
	private def buildRuleFromFile(file: Path, fileContents: String): Option[(PerDeviceRule, Boolean)] = {
		file.toFile.getName match {
			// The literal matches YamlFileSuffix, so a file that isRuleFile accepts as yaml is
			// parsed rather than compiled.
			case f if f.endsWith(".yaml") => buildRuleFromYaml(file, fileContents) map (x => (x, true))
			case _ => compileFile(file, fileContents) map (x => (x, false))
		}
	}

	private def buildRuleFromYaml(file: Path, fileContents: String): Option[PerDeviceRule] = {
		try {
			Some(yamlRuleProcessor.createRuleFromYamlString(fileContents))
		} catch {
			// Only parse failures become None; any other exception from the processor propagates
			// and aborts the directory walk.
			case YamlRuleParseException(msg) =>
				generalRuleLog.error("Failed to load rule from file '{}': {}", file: Any, msg)
				logger.error(s"Failed to load rule from file '{}': {}", file, msg)
				None
		}
	}

	private def compileFile(file: Path, text: String): Option[PerDeviceRule] = {
		try {
			generalRuleLog.info("Loading rule from file '{}'", file)

			val rule = compiler.compile(text)
			generalRuleLog.info("Successfully loaded rule '{}' from file '{}'", rule.metadata.name, file)
			ruleLog(rule).info("Successfully loaded rule from file '{}'", file)
			Some(rule)
		} catch {
			// Any non-fatal compile error is logged and skipped, so one broken file costs only its
			// own rule.
			case NonFatal(e) =>
				generalRuleLog.error(s"Failed to load rule from file '$file'", e)
				logger.error(s"Failed to load rule from file '$file'", e)
				None
		}
	}
}

case class KnowledgeRules(instanceId: String, staticCount: Int, templateBasedCount: Int,
						  overwriteCount: Int, totalCount: Int, time: Long = System.currentTimeMillis()) extends InsightEvent {
	override def tableKey: String = "knowledge_rules"

	/**
	 * The JSON field names are fixed strings that consumers of the knowledge_rules table
	 * presumably match, so renaming them changes the event's shape.
	 */
	override def toJsonObject(): JsObject =
		JsObject(
			("Instance_UID", JsString(instanceId)),
			("Static_Count", JsNumber(staticCount)),
			("Template_Based_Count", JsNumber(templateBasedCount)),
			("Overwrite_Count", JsNumber(overwriteCount)),
			("Total_Count", JsNumber(totalCount)),
			("Create_DateTime", JsNumber(time)))
}

object FileSystemRuleFactory {
	private val HiddenFilePrefix = "."
	private val RuleFileSuffix = ".rule"
	private val ScalaFileSuffix = ".scala"
	/**
	 * This suffix is public, while the other suffixes are private to the factory.
	 */
	val YamlFileSuffix = ".yaml"
}
