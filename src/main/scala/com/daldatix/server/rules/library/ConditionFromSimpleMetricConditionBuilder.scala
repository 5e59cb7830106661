/*
 * Turns a simple-metric condition AST into a rule engine Condition that reads metric values
 * directly, with no scope or tag levels. Not, And and Or recurse, and each basic node pairs a
 * metric with a predicate. Comparisons go to buildFromComparisonPredicateNode, while the other
 * supported predicates are built inline over the metric's most recent snapshot value. Double
 * metrics compare the last time-series value with a literal or, when configParameters is Some,
 * with a configuration parameter resolved with its default. String configuration parameters and
 * several predicates are rejected with NotSupportedException.
 */
package com.daldatix.server.rules.library

import com.daldatix.ruleengine.expressions._
import com.daldatix.ruleengine.expressions.conditions._
import com.daldatix.ruleengine.expressions.core._
import com.daldatix.ruleengine.expressions.data._
import com.daldatix.ruleengine.expressions.utility.LastExpression
import com.daldatix.server.rules.library.RuleHelper._
import com.daldatix.server.rules.library.yamlrules.{ConfigurationParameterDescriptor, DoubleConfigurationParameterDescriptor}

/**
  * A builder for a rule engine condition from an AST built from a condition in a simple-metric-condition rule.
  */
class ConditionFromSimpleMetricConditionBuilder(conditionExpressionBuilderConfig: ConditionExpressionBuilderConfig,
																								configParameters: Option[Map[String, ConfigurationParameterDescriptor]]) {
	/**
	  * Build a condition from the given AST.
	  *
	  * @param metricConditionNode the root node of the AST
	  */
	@throws[BuilderException]
	def buildFromAST(metricConditionNode: ConditionNode[SimpleMetricConditionType.type]): Condition = {
		metricConditionNode match {
			case BasicSimpleMetricConditionNode(metricNode, metricPredicateNode) =>
				// Lazy so only the expressions the matched predicate uses are built; the single
				// and multi views of the same snapshot serve different predicates.
				lazy val snapshotMetricExpr: SnapshotExpression = SnapshotExpression(metricNode.metricName)
				lazy val noneableSingleMetricExpr = snapshotMetricExpr.asSingle.mostRecent.value.noneable
				lazy val multiMetricExpr = snapshotMetricExpr.asMulti.mostRecent.value

				metricPredicateNode match {
					case ComparisonPredicateNode(comparisonOperator, literal) =>
						buildFromComparisonPredicateNode(metricNode, literal, comparisonOperator)
					case InStringsMetricPredicateNode(values) => {
						// String-list membership becomes an Or of one equality check per listed
						// literal; example: values a and b give Or(Equals(a, metric), Equals(b,
						// metric)).
						Or(values.map {
							case StringLiteralNode(str) => Equals(createComplexStringConstantExpression(str), noneableSingleMetricExpr)
							case StringConfigurationParameterNode(parameterName) => {
								throw NotSupportedException("String configuration parameters not supported")
							}
						})
					}
					// Emptiness is equality between the most recent multi value and an empty
					// complex-array constant.
					case IsEmptyPredicateNode => Equals(createEmptyComplexArrayConstantExpression, multiMetricExpr.noneable)
					case ContainsAtKeyPredicateNode(value, key) => {
						value match {
							// Extracts the scalar at key from the most recent multi value and
							// tests whether it contains the literal string.
							case StringLiteralNode(str) => Contains(MultiSnapshotExtractScalarExpression(multiMetricExpr, key), ConstantExpression(str))
							case StringConfigurationParameterNode(parameterName) =>
								throw NotSupportedException("String configuration parameters not supported")
						}
					}

					// Unsupported predicates fail the build
					case RegexMatchPredicateNode(pattern) => throw NotSupportedException("matchesRegex not supported")
					case ContainsStringPredicateNode(pattern) => throw NotSupportedException("contains for strings not supported")
					case StartsWithPredicateNode(pattern) => throw NotSupportedException("startsWith not supported")
					case EndsWithPredicateNode(pattern) => throw NotSupportedException("endsWith not supported")
					case EqualsAsSetPredicateNode(value) => throw NotSupportedException("equalAsSets not supported")
				}

			case TrueSimpleMetricConditionNode => True
			case FalseSimpleMetricConditionNode => False
			case NotNode(inner) => Not(buildFromAST(inner))
			case AndNode(inners) => And(inners.map(buildFromAST))
			case OrNode(inners) => Or(inners.map(buildFromAST))
		}
	}

	private def buildFromComparisonPredicateNode(metricNode: MetricNode, literal: ConstantNode, comparisonOperator: ComparisonOperatorNode) = {
		(metricNode.metricType, literal) match {
			case (StringMetricType, stringConstant: StringConstant) =>
				val strValue = stringConstant match {
					case StringLiteralNode(str) => str
					case StringConfigurationParameterNode(parameterName) =>
						throw NotSupportedException("String configuration parameters not supported")
				}

				val noneableSingleMetricExpr = new SnapshotExpression(metricNode.metricName).asSingle.mostRecent.value.noneable
				val equalsCondition =  Equals(createComplexStringConstantExpression(strValue), noneableSingleMetricExpr)
				// String metrics allow only equality and inequality, both built from the same
				// Equals condition; the other operators throw.
				comparisonOperator match {
					case EqualsNode => equalsCondition
					case NotEqualsNode => Not(equalsCondition)
					case _ => throw new Exception("Should have failed validation")
				}
			case (DoubleMetricType, numberConstant: DoubleConstant) =>
				val numberValueExpr = numberConstant match {
					case NumberLiteralNode(double) => ConstantExpression(Some(double))
					// A parameter reference resolves through RuleHelper.getParameterDouble with
					// the descriptor's default; it needs configParameters to be Some and the name
					// to map to a double descriptor, otherwise a plain Exception is thrown.
					case DoubleConfigurationParameterNode(parameterName) => configParameters match {
						case Some(map) => map.get(parameterName) match {
							case Some(DoubleConfigurationParameterDescriptor(defaultValue)) => {
								RuleHelper.getParameterDouble(parameterName, defaultValue)
							}
							case _ => throw new Exception("Should have failed valiation")
						}
						case None => throw new Exception("Simple condition with configuration parameter references. Should have failed validation")
					}
				}
				// The metric side is the last value of the metric's time series; equalsCondition
				// is lazy so it is built only for the equality and inequality cases.
				lazy val timeSeriesMetricExpr: LastExpression[Double] = TimeSeriesExpression[Double](metricNode.metricName).last
				lazy val equalsCondition = Equals(timeSeriesMetricExpr, numberValueExpr)
				comparisonOperator match {
					case EqualsNode => equalsCondition
					case NotEqualsNode => Not(equalsCondition)
					case LessThanNode => LesserThan(timeSeriesMetricExpr, numberValueExpr)
					case LessThanOrEqualToNode => LesserThanOrEqual(timeSeriesMetricExpr, numberValueExpr)
					case GreaterThanNode => GreaterThan(timeSeriesMetricExpr, numberValueExpr)
					case GreaterThanOrEqualToNode => GreaterThanOrEqual(timeSeriesMetricExpr, numberValueExpr)
				}
			case _ => throw new Exception("Should have failed validation")
		}
	}
}
