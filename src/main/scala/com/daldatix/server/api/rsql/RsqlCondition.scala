package com.daldatix.server.api.rsql

/**
 * Syntax tree of an RSQL query, as built by RsqlParser.
 */
sealed trait RsqlCondition

case class ComparisonExpression(selector: SelectorExpression, operator: RsqlComparisonSymbol, arguments: RsqlValueSymbol) extends RsqlCondition

case class AndExpression(expressions: Seq[RsqlCondition]) extends RsqlCondition

case class OrExpression(expressions: Seq[RsqlCondition]) extends RsqlCondition

/**
 * The field name on the left side of a comparison.
 */
case class SelectorExpression(value: String)

sealed trait RsqlValueSymbol

/**
 * An unquoted value, kept as written.
 */
case class ConstExpression(private val text: String) extends RsqlValueSymbol {
  def value(): String = text
}

/**
 * A quoted value, with the quotes and escaping backslashes removed.
 */
case class EscConstExpression(private val text: String) extends RsqlValueSymbol {
  def value(): String = text
}

case class BooleanExpression(value: Boolean) extends RsqlValueSymbol

/**
 * A parenthesised list of values, as taken by =in= and =out=.
 */
case class ListValuesExpression(values: Seq[RsqlValueSymbol]) extends RsqlValueSymbol

sealed trait RsqlComparisonSymbol

case object EqSymbol extends RsqlComparisonSymbol
case object NotEqSymbol extends RsqlComparisonSymbol
case object GtSymbol extends RsqlComparisonSymbol
case object GtEqSymbol extends RsqlComparisonSymbol
case object LtSymbol extends RsqlComparisonSymbol
case object LtEqSymbol extends RsqlComparisonSymbol
case object InSymbol extends RsqlComparisonSymbol
case object OutSymbol extends RsqlComparisonSymbol
case object LikeSymbol extends RsqlComparisonSymbol
case object ILikeSymbol extends RsqlComparisonSymbol
case object IsNullSymbol extends RsqlComparisonSymbol
