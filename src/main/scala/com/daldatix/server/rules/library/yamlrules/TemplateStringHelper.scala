package com.daldatix.server.rules.library.yamlrules

import com.daldatix.ruleengine.expressions.scope.ScopableExpression
import com.daldatix.server.rules.library.RuleHelper

import java.util.function.Predicate
import java.util.regex.Matcher

case class InvalidTemplateString(msg: String) extends Exception(msg)
case class InvalidSubstitution(msg: String) extends Exception(msg)

object TemplateStringHelper
{
	val ConfigSection = "config"
	val MetricTagSection = "metricTag"
	val DeviceTagSection = "deviceTag"

	private val sectionNames = Seq(
		ConfigSection,		// ${config:paramKey} will be substituted with the value of paramKey from the configuration provided to the rule
		MetricTagSection,	// ${metricTag:tag_name} will be substituted with the value of the tag_name tag attached to the metric provided to the rule
		DeviceTagSection	// ${deviceTag:tag_name} is reserved for device tags, which are not implemented yet
	)
	private val singleSubstitution = s"""\\$$\\{(${sectionNames.map(sectionName => s"(?:$sectionName)").mkString("|")}):([a-zA-Z0-9._-]+)}"""
	private val singleSubstitutionRegex = singleSubstitution.r
	private val entireStringPredicate: Predicate[String] =
	{
		// Regex: allow repetitions of [non-$/% characters] or ${section:identifier}, with $ or % only allowed as part of a substitution
		s"""^[^$$%]*(?:(?:$singleSubstitution)[^$$%]*)*$$""".r.pattern.asPredicate()
	}

	@throws[InvalidTemplateString]
	def validate(s: String) = if (!entireStringPredicate.test(s))
		throw InvalidTemplateString(s"Invalid use of $${} substitutions. Syntax is $${section:identifier} where section is one of: ${sectionNames.mkString(",")}")

	@throws[InvalidSubstitution]
	def instantiateToString(s: String, sectionsToKeysToValues: Map[String, Map[String, String]]) =
	{
		require(sectionsToKeysToValues.keySet.subsetOf(sectionNames.toSet))
		validate(s)
		singleSubstitutionRegex.replaceAllIn(s, m => m match { case singleSubstitutionRegex(sectionName, key) =>
			Matcher.quoteReplacement(
				sectionsToKeysToValues.getOrElse(sectionName, throw InvalidSubstitution(s"Invalid section $sectionName"))
					.getOrElse(key, throw InvalidSubstitution(s"Invalid key $key in section $sectionName")))
		})
	}

	def getKeysUsed(s: String): Map[String, Set[String]] =
	{
		validate(s)
		singleSubstitutionRegex.findAllIn(s).map(m => m match { case singleSubstitutionRegex(sectionName, key) =>
			if (!sectionNames.contains(sectionName)) throw InvalidSubstitution("Invalid section $sectionName")
			sectionName -> key })
			.toSeq
			.groupBy(_._1)
			.mapValues(_.map(_._2).toSet)
	}

	@throws[InvalidSubstitution]
	def instantiateToExpression(s: String, configParameters: Map[String, ConfigurationParameterDescriptor]): ScopableExpression[String] =
	{
		validate(s)
		val configParameterExpressions = singleSubstitutionRegex.findAllIn(s).collect { case singleSubstitutionRegex(sectionName, key) if sectionName == ConfigSection =>
			configParameters.get(key) match {
				case Some(StringConfigurationParameterDescriptor(defaultValue)) => RuleHelper.getParameterString(key, defaultValue)
				case Some(DoubleConfigurationParameterDescriptor(defaultValue)) => RuleHelper.getParameterDouble(key, defaultValue)
				case None => throw InvalidSubstitution(s"Unknown configuration parameter: $key")
			}
		}
		val formatString = singleSubstitutionRegex.replaceAllIn(s, m => m match { case singleSubstitutionRegex(sectionName, key) =>
			Matcher.quoteReplacement(sectionName match {
				case ConfigSection =>
					configParameters.getOrElse(key, throw InvalidSubstitution(s"Unknown config parameter: $key")).parameterType match {
						case StringParameterType => "%s"
						case DoubleParameterType => "%.2f"
					}
				case DeviceTagSection => throw new NotImplementedError("Device tags not implemented yet")
				case MetricTagSection => s"$${scope(" + '"' + key + '"' + ")}"
				case _ => throw InvalidSubstitution(s"Invalid section encountered: $sectionName")
			})
		})
		RuleHelper.scopableStringFormatExpression(formatString, configParameterExpressions.toSeq: _*)
	}
}
