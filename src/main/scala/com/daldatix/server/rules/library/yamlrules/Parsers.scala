/*
 * Turns YAML values from rule definitions into typed Scala values, using small parsers that share
 * one contract: return the value or throw YamlRuleParseException. Primitive parsers match a single
 * YAML node kind. Composite parsers (int, regex, enum, list, set, map, pair, interval and
 * descriptors) build on them by delegation, so a mismatch deep inside a structure surfaces as the
 * same exception. Condition parsers take a YAML string, run it through a text grammar into an AST,
 * and some then hand that AST to a builder that produces a condition object. Each parser creates
 * its helper parsers once, from the same config, when it is constructed.
 */
package com.daldatix.server.rules.library.yamlrules

import java.util.NoSuchElementException
import java.util.regex.PatternSyntaxException

import com.daldatix.ruleengine.expressions.conditions.Condition
import com.daldatix.server.common.data.conditions.TagsStoreCondition
import com.daldatix.server.rules.library._
import net.jcazevedo.moultingyaml._

import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.util.matching.Regex

/**
 * Composite parsers rely on parse throwing rather than returning a sentinel, so the first failing
 * nested value aborts the whole parse.
 */
trait Parser[T] {
	@throws[YamlRuleParseException]
	def parse(yaml: YamlValue): T
}

class StringParser(config: YamlRuleProcessorConfig) extends Parser[String] {

	@throws[YamlRuleParseException]
	override def parse(yaml: YamlValue): String = yaml match {
		case YamlString(str) => str
		case _ => throw YamlRuleParseException(s"Expected string; got: ${ yaml.prettyPrint }")
	}
}

class BooleanParser(config: YamlRuleProcessorConfig) extends Parser[Boolean] {

	@throws[YamlRuleParseException]
	override def parse(yaml: YamlValue): Boolean = yaml match {
		case YamlBoolean(bool) => bool
		case _ => throw YamlRuleParseException(s"Expected boolean; got: ${ yaml.prettyPrint }")
	}
}

class DoubleParser(config: YamlRuleProcessorConfig) extends Parser[Double] {

	@throws[YamlRuleParseException]
	override def parse(yaml: YamlValue): Double = yaml match {
		// The number is converted to Double, so integers and decimals both arrive as Double, and
		// very large or very precise values may be rounded.
		case YamlNumber(value) => value.toDouble
		case _ => throw YamlRuleParseException(s"Expected number; got: ${ yaml.prettyPrint }")
	}
}

class IntParser(config: YamlRuleProcessorConfig) extends Parser[Int] {
	val doubleParser = new DoubleParser(config)

	@throws[YamlRuleParseException]
	override def parse(yaml: YamlValue): Int = {
		val number = doubleParser.parse(yaml)
		// isValidInt is true only for whole values within Int range: 2.0 becomes 2, while 2.5 and
		// 2147483648.0 are rejected.
		if (number.isValidInt) {
			number.toInt
		} else {
			throw YamlRuleParseException(s"Expected integer; got: $number")
		}
	}
}

/**
 * Returns the node untouched so a caller can wait to interpret it until another field decides its
 * type, as ConfigParametersDescriptorParser does for default_value.
 */
class IdentityParser(config: YamlRuleProcessorConfig) extends Parser[YamlValue] {

	override def parse(yamlValue: YamlValue): YamlValue = yamlValue
}

/**
 * The result is a String, Boolean or Double typed as Any, and numbers always become Double, so 5
 * yields 5.0; arrays, objects and null are rejected.
 */
class PrimitiveValueParser(config: YamlRuleProcessorConfig) extends Parser[Any] {

	@throws[YamlRuleParseException]
	override def parse(yaml: YamlValue): Any = yaml match {
		case YamlString(str) => str
		case YamlBoolean(bool) => bool
		case YamlNumber(value) => value.toDouble
		case _ => throw YamlRuleParseException(s"Expected primitive value (string, boolean, or number); got: ${ yaml.prettyPrint }")
	}
}

class RegexParser(config: YamlRuleProcessorConfig) extends Parser[Regex] {
	val stringParser = new StringParser(config)

	@throws[YamlRuleParseException]
	override def parse(yaml: YamlValue): Regex = {
		val str = stringParser.parse(yaml)
		try {
			// str.r compiles the pattern at once, so bad syntax such as an unclosed "(" is caught
			// here rather than when the rule runs.
			str.r
		} catch {
			case ex: PatternSyntaxException => throw YamlRuleParseException(s"Invalid regex $str: ${ ex.getMessage }")
		}
	}
}

class AlertItemsDescriptorParser(config: YamlRuleProcessorConfig) extends Parser[AlertItemsDescriptor] {
	private val TitleField = "title"
	private val HeadlineField = "headline"
	private val DescriptionField = "description"

	private val stringParser = new StringParser(config)
	private val mapParser = new MapParser[String, String](config, stringParser, stringParser)

	@throws[YamlRuleParseException]
	override def parse(yaml: YamlValue): AlertItemsDescriptor = {
		val map: Map[String, String] = mapParser.parse(yaml)
		val exceptionMsg = s"Expected exactly 3 string fields: $TitleField, $HeadlineField, $DescriptionField"
		// The size check and the lookup of all three names together require exactly these fields:
		// an extra field makes the size 4, and a misspelled one makes the lookup below fail.
		if (map.size != 3) {
			throw YamlRuleParseException(exceptionMsg)
		}
		// Map.apply throws NoSuchElementException for a missing key; it is turned into the same
		// message as the size check.
		val Seq(title, headline, description) = try {
			Seq(TitleField, HeadlineField, DescriptionField).map(map)
		} catch {
			case ex: NoSuchElementException => throw YamlRuleParseException(exceptionMsg)
		}

		// Any occurrence of "${" rejects the title, even if it is not a complete substitution.
		if (title.contains("${")) {
			throw YamlRuleParseException("No ${} substitutions are allowed in title field")
		}

		// Headline and description may hold template substitutions; check they are well formed
		Seq(HeadlineField -> headline, DescriptionField -> description).foreach {
			case (fieldName, fieldValue) => try {
				TemplateStringHelper.validate(fieldValue)
			} catch {
				case ex: InvalidTemplateString => throw YamlRuleParseException(s"Error in $fieldName: ${ ex.msg }")
			}
		}

		AlertItemsDescriptor(title, headline, description)
	}
}

class ConfigParametersDescriptorParser(config: YamlRuleProcessorConfig) extends Parser[ConfigurationParameterDescriptor] {
	private val TypeField = "type"
	private val DefaultValueField = "default_value"
	private val StringType = "string"
	private val DoubleType = "double"

	private val stringParser = new StringParser(config)
	private val doubleParser = new DoubleParser(config)
	/**
	 * The partial function covers only "string" and "double"; EnumParser checks the set before
	 * calling it, so no other input reaches it.
	 */
	private val typeParser = new EnumParser[ConfigurationParameterType](config, Set(StringType, DoubleType), {
		case StringType => StringParameterType
		case DoubleType => DoubleParameterType
	})
	private val identityParser = new IdentityParser(config)
	private val mapParser = new MapParser[String, YamlValue](config, stringParser, identityParser)

	@throws[YamlRuleParseException]
	override def parse(yaml: YamlValue): ConfigurationParameterDescriptor = {
		// Values are kept as raw YAML so default_value can be parsed only after the type field is
		// known.
		val map: Map[String, YamlValue] = mapParser.parse(yaml)
		val exceptionMsg = s"Expected exactly 2 fields: $TypeField, $DefaultValueField"
		if (map.size != 2) {
			throw YamlRuleParseException(exceptionMsg)
		}
		val Seq(typeYaml, defaultYaml) = try {
			Seq(TypeField, DefaultValueField).map(map)
		} catch {
			case ex: NoSuchElementException => throw YamlRuleParseException(exceptionMsg)
		}

		val parameterType = typeParser.parse(typeYaml)

		// The default is parsed with the parser for the declared type: type "double" with
		// default_value 0.5 gives DoubleConfigurationParameterDescriptor(0.5), while "abc" under
		// "double" throws.
		parameterType match {
			case StringParameterType => StringConfigurationParameterDescriptor(stringParser.parse(defaultYaml))
			case DoubleParameterType => DoubleConfigurationParameterDescriptor(doubleParser.parse(defaultYaml))
		}
	}
}

/**
 * The constructor is called only with members of valuesSet, so it may be a partial function over
 * those strings.
 */
class EnumParser[T](config: YamlRuleProcessorConfig, valuesSet: Set[String], constructor: String => T) extends Parser[T] {
	private val stringParser = new StringParser(config)

	@throws[YamlRuleParseException]
	override def parse(yaml: YamlValue): T = {
		val str = stringParser.parse(yaml)
		if (!valuesSet.contains(str)) {
			throw YamlRuleParseException(s"Invalid enum value $str. Expected one of $valuesSet")
		} else constructor(str)
	}
}

class ListParser[T](config: YamlRuleProcessorConfig, elementParser: Parser[T]) extends Parser[List[T]] {

	@throws[YamlRuleParseException]
	override def parse(yaml: YamlValue): List[T] = yaml match {
		// Elements are parsed in order, and the first element that fails throws for the whole
		// array.
		case YamlArray(elements) => elements.map(elementParser.parse).toList
		case _ => throw YamlRuleParseException(s"Expected array; got: ${ yaml.prettyPrint }")
	}
}

class SetParser[T](config: YamlRuleProcessorConfig, elementParser: Parser[T]) extends Parser[Set[T]] {
	val listParser = new ListParser(config, elementParser)

	@throws[YamlRuleParseException]
	override def parse(yaml: YamlValue): Set[T] = {
		val list = listParser.parse(yaml)

		// A set must not list the same element twice
		val duplicates = list.groupBy(identity).collect { case (value, occurrences) if occurrences.size > 1 => value }
		if (duplicates.nonEmpty) {
			throw YamlRuleParseException(s"Duplicates detected in set: $duplicates")
		}

		// The set keeps none of the list's order.
		list.toSet
	}
}

class MapParser[K, V](config: YamlRuleProcessorConfig, keyParser: Parser[K], valueParser: Parser[V]) extends Parser[Map[K, V]] {

	@throws[YamlRuleParseException]
	override def parse(yaml: YamlValue): Map[K, V] = yaml match {
		case YamlObject(obj) =>
			// If two YAML keys parse to the same key value, only one entry survives in the
			// resulting map.
			obj map {
				case (k, v) => keyParser.parse(k) -> valueParser.parse(v)
			}
		case _ => throw YamlRuleParseException(s"Expected object; got: ${ yaml.prettyPrint }")
	}
}

class YamlTagsConditionParser(config: YamlRuleProcessorConfig) extends Parser[ConditionNode[TagConditionType.type]] {
	private val stringParser = new StringParser(config)
	private val parser = new TagsConditionParser(config.conditionParserConfig)

	@throws[YamlRuleParseException]
	override def parse(yaml: YamlValue): ConditionNode[TagConditionType.type] = {
		val str = stringParser.parse(yaml)
		// parseString returns Right with the AST or Left with an error message, and the message
		// becomes the exception text.
		parser.parseString(str) match {
			case Right(ast) => ast
			case Left(msg) => throw YamlRuleParseException(msg)
		}
	}
}

class MetaConditionParser(config: YamlRuleProcessorConfig) extends Parser[TagsStoreCondition] {
	private val yamlTagsConditionParser = new YamlTagsConditionParser(config)
	private val builder = new TagsStoreConditionBuilder(config.tagsStoreConditionBuilderConfig)

	@throws[YamlRuleParseException]
	override def parse(yaml: YamlValue): TagsStoreCondition = {
		// Two stages: the text becomes a tag-condition AST, then the builder turns that AST into
		// the store condition.
		val ast = yamlTagsConditionParser.parse(yaml)
		builder.buildFromAST(ast)
	}
}

class YamlSimpleMetricsConditionParser(config: YamlRuleProcessorConfig) extends Parser[ConditionNode[SimpleMetricConditionType.type]] {
	private val stringParser = new StringParser(config)
	private val parser = new SimpleMetricsConditionParser(config.conditionParserConfig)

	@throws[YamlRuleParseException]
	override def parse(yaml: YamlValue): ConditionNode[SimpleMetricConditionType.type] = {
		val str = stringParser.parse(yaml)
		parser.parseString(str) match {
			case Right(ast) => ast
			case Left(msg) => throw YamlRuleParseException(msg)
		}
	}
}

class YamlFullMetricsConditionParser(config: YamlRuleProcessorConfig) extends Parser[ConditionNode[FullMetricConditionType.type]] {
	private val stringParser = new StringParser(config)
	private val parser = new FullMetricsConditionParser(config.conditionParserConfig)

	@throws[YamlRuleParseException]
	override def parse(yaml: YamlValue): ConditionNode[FullMetricConditionType.type] = {
		val str = stringParser.parse(yaml)
		parser.parseString(str) match {
			case Right(ast) => ast
			case Left(msg) => throw YamlRuleParseException(msg)
		}
	}
}

class ComplexConditionParser(config: YamlRuleProcessorConfig) extends Parser[Condition] {
	private val yamlMetricsConditionParser = new YamlSimpleMetricsConditionParser(config)
	private val builder = new ConditionFromSimpleMetricConditionBuilder(config.conditionExpressionBuilderConfig, None)

	@throws[YamlRuleParseException]
	override def parse(yaml: YamlValue): Condition = {
		// The text becomes a simple-metric AST, and the builder, created with None as its second
		// argument, turns it into a Condition.
		val ast = yamlMetricsConditionParser.parse(yaml)
		builder.buildFromAST(ast)
	}
}

class TimeIntervalParser(config: YamlRuleProcessorConfig) extends Parser[FiniteDuration] {
	val stringParser = new StringParser(config)

	@throws[YamlRuleParseException]
	override def parse(yaml: YamlValue): FiniteDuration = {
		val str = stringParser.parse(yaml)
		try {
			// Duration(str) accepts text such as "5 seconds" or "10m"; "Inf" parses to an infinite
			// Duration, which fails the FiniteDuration match and is rejected.
			Duration(str) match {
				case finiteDuration: FiniteDuration => finiteDuration
				case duration: Duration => throw YamlRuleParseException(s"Invalid time interval string: $str")
			}
		} catch {
			// Text that Duration cannot read throws NumberFormatException, reported with the same
			// message as infinite values.
			case ex: NumberFormatException => throw YamlRuleParseException(s"Invalid time interval string: $str")
		}
	}
}

/**
 * Unlike the other parsers, config is the last constructor argument and the element parsers come
 * first.
 */
class PairParser[A, B](firstParser: Parser[A], secondParser: Parser[B], config: YamlRuleProcessorConfig) extends Parser[(A, B)] {

	@throws[YamlRuleParseException]
	override def parse(yaml: YamlValue): (A, B) = yaml match {
		// Only a two-element array matches, e.g. [1, "x"]; [1] or [1, 2, 3] report their size, and
		// non-arrays are printed in the message.
		case YamlArray(Seq(first, second)) => (firstParser.parse(first), secondParser.parse(second))
		case YamlArray(elements) => throw YamlRuleParseException(s"Expected pair (array of size 2); got array of size ${ elements.size }")
		case _ => throw YamlRuleParseException(s"Expected pair (array of size 2); got: ${ yaml.prettyPrint }")
	}
}
