/*
 * Parses a metric condition into an unvalidated BasicSimpleMetricConditionNode: a type keyword, a
 * metric name in parentheses, then one predicate. The grammar accepts any predicate with any
 * metric type. validateAndProcessAtomicSimpleCondition must run afterwards to reject mismatches
 * with ValidationException and to give untyped config parameters a type. The implementing parser
 * supplies the constant parsers and, through BaseConditionParser, the tokens.
 */
package com.daldatix.server.rules.library

import scala.util.{Failure, Success, Try}

trait BaseMetricsConditionParser extends BaseConditionParser {

	protected def metric: Parser[MetricNode] =
		// `~!` commits after the type keyword, so a bad name part becomes an error instead of
		// backtracking; e.g. DoubleMetric(load) gives MetricNode("load", DoubleMetricType).
		metricType ~! (leftParen ~> identifier <~ rightParen)^^ { case metricType ~ metricName =>
			MetricNode(metricName.s, metricType)}

	protected def metricType: Parser[MetricType] = {
		strMetricKeyword ^^^ StringMetricType |
			doubleMetricKeyword ^^^ DoubleMetricType |
			objArrayMetricKeyword ^^^ ObjArrayMetricType
	}

	protected def predicate: Parser[MetricPredicateNode] =
		(comparisonOperator ~! constant ^^ {case compOp ~ comparedToValue => ComparisonPredicateNode(compOp, comparedToValue)}) |
			(inKeyword ~! leftBracket ~> stringConstant ~ (comma ~> stringConstant).* <~ rightBracket ^^ { case constant ~ moreConstants => InStringsMetricPredicateNode(constant +: moreConstants) }) |
			(isEmptyKeyword ^^^ IsEmptyPredicateNode) |
			(containsKeyword ~> stringConstant ~! (atKeyKeyword ~> stringLiteralNode).? ^^ {
				// The key must be a string literal node, and only its string is kept.
				case value ~ Some(key) => ContainsAtKeyPredicateNode(value, key.string)
				case value ~ None => ContainsStringPredicateNode(value)
			}) |
			(startsWithKeyword ~> stringConstant ^^ { constant => StartsWithPredicateNode(constant) }) |
			(endsWithKeyword ~> stringConstant ^^ { constant => EndsWithPredicateNode(constant) }) |
			(matchesRegexKeyword ~> stringLiteralNode ^^ { literal => RegexMatchPredicateNode(literal.string) }) |
			(equalsAsSetKeyword ~> metric ^^ {metricNode => EqualsAsSetPredicateNode(metricNode)})

	/**
	 * Left abstract, so implementations decide which literal and parameter forms count as
	 * constants.
	 */
	protected def constant: Parser[ConstantNode]

	protected def stringConstant: Parser[StringConstant]

	protected def doubleConstant: Parser[DoubleConstant]

	protected def stringConfigParameter: Parser[StringConfigurationParameterNode] =
		// The three config-parameter parsers share one syntax and differ only in the node type
		// they build.
		configParameter ^^ { configParameterName => StringConfigurationParameterNode(configParameterName.s) }

	protected def doubleConfigParameter: Parser[DoubleConfigurationParameterNode] =
		configParameter ^^ { configParameterName => DoubleConfigurationParameterNode(configParameterName.s) }

	protected def untypedConfigParameter: Parser[ConfigParameterNode] =
		// Used where the type is unknown at parse time; validateAndProcessComparisonPredicate
		// later replaces it with a typed node.
		configParameter ^^ { configParameterName => UntypedConfigurationParameterNode(configParameterName.s) }

	protected def configParameter: Parser[IDENTIFIER] =
		// Accepts ${config:name} and yields the name identifier, committing once "${" has matched;
		// e.g. ${config:max} yields max.
		dollar ~ leftBrace ~>! configKeyword ~> colon ~> identifier <~ rightBrace

	protected def numberLiteralNode: Parser[NumberLiteralNode] =
		doubleLiteral ^^ (literal => NumberLiteralNode(literal.double))

	protected def comparisonOperator: Parser[ComparisonOperatorNode] =
		equalsSign ^^^ EqualsNode |
			notEqualsSign ^^^ NotEqualsNode |
			lessThanOrEqualToSign ^^^ LessThanOrEqualToNode |
			lessThanSign ^^^ LessThanNode |
			greaterThanOrEqualToSign ^^^ GreaterThanOrEqualToNode |
			greaterThanSign ^^^ GreaterThanNode

	protected def validateRegexMatch(metricType: MetricType, regex: String): Unit = {
		// Only StringMetricType passes this check.
		metricType match {
			case StringMetricType => // This is allowed.
			case _ => throw new ValidationException(s"'matchesRegex' conditions are only allowed for ObjArrayMetrics; got: $metricType")
		}

		// Compiling with regex.r surfaces syntax errors at validation time instead of at
		// evaluation time.
		Try(regex.r) match {
			case scala.util.Failure(e) =>
				val description = e match {
					// getDescription gives just the error text, without the pattern that the
					// message already quotes.
					case pse: java.util.regex.PatternSyntaxException => pse.getDescription
					case _ => e.getMessage
				}

				throw new ValidationException(s"Invalid regular expression '$regex'. Error was: $description")

			case scala.util.Success(_) =>
				// All is well
		}

	}

	protected def validateAndProcessComparisonPredicate(comparisonPredicateNode: ComparisonPredicateNode, metricType: MetricType): ComparisonPredicateNode = {
		val ComparisonPredicateNode(comparisonOperator, constantNode) = comparisonPredicateNode
		(constantNode, metricType) match {
			case (_: StringConstant, StringMetricType) =>
				// Make sure the operation is either "equals" or "not equals" - those are the only two allowed for strings
				if (!Seq(EqualsNode, NotEqualsNode).contains(comparisonOperator))
					throw new ValidationException(s"Only equals and notEquals are supported for string metric comparisons")
				comparisonPredicateNode

			case (UntypedConfigurationParameterNode(parameterName), StringMetricType) =>
				// Switch the config parameter node to be a string one rather than an untyped one
				ComparisonPredicateNode(comparisonOperator, StringConfigurationParameterNode(parameterName))

			case (_: DoubleConstant, DoubleMetricType) =>
				comparisonPredicateNode

			case (UntypedConfigurationParameterNode(parameterName), DoubleMetricType) =>
				// Switch the config parameter node to be a double one rather than an untyped one
				ComparisonPredicateNode(comparisonOperator, DoubleConfigurationParameterNode(parameterName))

			case (_, ObjArrayMetricType) =>
				// We don't currently support direct comparison against an object array
				throw new ValidationException(s"Direct comparison of ObjArrayMetrics is not currently supported")

			// Catches mismatches such as a double constant compared with a StrMetric.
			case _ =>
				throw new ValidationException(s"Incompatible types in comparison condition. Metric type is $metricType and constant is ${constantNode.getClass.getName}")
		}
	}

	private def basicSimpleCondition: Parser[ConditionNode[SimpleMetricConditionType.type ]] = {
		// `~!` commits once a metric has parsed, so a malformed predicate is reported as an error.
		// The node built here is not yet validated.
		metric ~! predicate ^^ { case metricNode ~ predicateNode =>
			BasicSimpleMetricConditionNode(
				metricNode,
				predicateNode)
		}
	}

	private val basicConditionDescription = """Metrics condition, e.g. StrMetric(cpu-monitor-enabled) == "true""""

	/**
	 * basicConditionDescription is declared above, so it is already initialized when this trait
	 * val reads it. Swapping the two would pass null.
	 */
	protected val basicConditionDescriptor = new ConditionDescriptor(basicSimpleCondition, descriptionOfExpected = basicConditionDescription)

	/**
	 * Returns a node with the same metric. Only comparison predicates may be rewritten; the other
	 * kinds are checked against the metric type and kept as they are. The first mismatch throws
	 * ValidationException.
	 */
	def validateAndProcessAtomicSimpleCondition(atomicSimpleCondition: AtomicConditionNode[SimpleMetricConditionType.type ]): AtomicConditionNode[SimpleMetricConditionType.type ] = {
		atomicSimpleCondition match {
		case BasicSimpleMetricConditionNode(metricNode, metricPredicateNode) =>
			val metricType = metricNode.metricType
			// Lists each predicate kind the predicate parser builds. A kind missing here would
			// raise MatchError.
			val newMetricPredicateNode = metricPredicateNode match {
				case predicate: ComparisonPredicateNode => validateAndProcessComparisonPredicate(predicate, metricType)

				case InStringsMetricPredicateNode(_) =>
					metricType match {
						case StringMetricType => // This is allowed.
						case _ => throw new ValidationException(s"'in' conditions are only allowed for StrMetrics; got: $metricType")
					}

					metricPredicateNode

				case IsEmptyPredicateNode =>
					if (metricType != ObjArrayMetricType) throw new ValidationException(s"'isEmpty' conditions are only allowed for ObjArrayMetrics; got: $metricType")
					metricPredicateNode

				// The contains keyword needs StringMetric without atKey (below) but ObjArrayMetric
				// with atKey.
				case ContainsAtKeyPredicateNode(_, _) =>
					if (metricType != ObjArrayMetricType) throw new ValidationException(s"'containsAtKey' conditions are only allowed for ObjArrayMetrics; got: $metricType")
					metricPredicateNode

				case RegexMatchPredicateNode(regex) =>
					validateRegexMatch(metricType, regex)
					metricPredicateNode

				case ContainsStringPredicateNode(_) =>
					metricType match {
						case StringMetricType => // This is allowed
						case _ => throw new ValidationException(s"'contains' conditions are only allowed for StringMetrics; got: $metricType")
					}

					metricPredicateNode

				case StartsWithPredicateNode(_) =>
					metricType match {
						case StringMetricType => // This is allowed
						case _ => throw new ValidationException(s"'startsWith' conditions are only allowed for StringMetrics; got: $metricType")
					}

					metricPredicateNode

				case EndsWithPredicateNode(_) =>
					metricType match {
						case StringMetricType => // This is allowed
						case _ => throw new ValidationException(s"'endsWith' conditions are only allowed for StringMetrics; got: $metricType")
					}

					metricPredicateNode

				// Both metrics must be object arrays; the second metric's name is not checked.
				case EqualsAsSetPredicateNode(MetricNode(_, otherMetricMetricType)) =>
					(metricType, otherMetricMetricType) match {
						case (ObjArrayMetricType, ObjArrayMetricType) => // This is allowed.
						case _ => throw new ValidationException(s"'equalsAsSet' conditions are only allowed for comparing ObjArrayMetrics against other ObjArrayMetrics; got: ($metricType, $otherMetricMetricType)")
					}

					metricPredicateNode
			}

			BasicSimpleMetricConditionNode(metricNode, newMetricPredicateNode)

		// Constant conditions need no validation and pass through.
		case FalseSimpleMetricConditionNode => FalseSimpleMetricConditionNode
		case TrueSimpleMetricConditionNode => TrueSimpleMetricConditionNode
	}
	}
}
