/*
 * Converts a parsed RSQL tree into the query layer's Condition objects. For a comparison, the
 * operator symbol is mapped to a Comparator and applied to a SimpleField of unknown type. The
 * argument becomes a Long, Double, Boolean, String or Java list. AND and OR expressions recurse
 * over their children into a CombinedCondition. With the implicit class and conversion, callers
 * can write rsql.toCondition or pass an RsqlCondition where a Condition is expected.
 */
package com.daldatix.server.api.rsql

import com.daldatix.server.sensor.dal.query._
import com.daldatix.server.sensor.dal.query.{DbFieldType => DBT}

import scala.collection.JavaConverters._
import scala.util.Try

trait RsqlToConditionConversion {

  implicit class RsqlToCondition(rsql: RsqlCondition) {
    /**
     * Because the expected type is Condition, the compiler applies toConditionConversion below to
     * rsql.
     */
    def toCondition: Condition = rsql
  }

  implicit def toConditionConversion[T](rsql: RsqlCondition): Condition = {

    rsql match {
      case c: ComparisonExpression => {

        val field = c.selector
        val arguments = c.arguments
        // Any operator symbol not listed here raises a MatchError.
        val op = c.operator match {
          case `GtSymbol` => Comparator.GREATER
          case `GtEqSymbol` => Comparator.GREATER_OR_EQUAL
          case `LtSymbol` => Comparator.LESS
          case `LtEqSymbol` => Comparator.LESS_OR_EQUAL
          case `EqSymbol` => Comparator.EQUALS
          case `NotEqSymbol` => Comparator.NOT_EQUALS
          case `InSymbol` => Comparator.IN
          case `OutSymbol` => Comparator.NOT_IN
          case `LikeSymbol` => Comparator.LIKE
          case `ILikeSymbol` => Comparator.LIKE_IGNORE_CASE
          // The sense comes from the argument: true selects IS_NULL, false selects IS_NOT_NULL,
          // and any other argument is rejected.
          case `IsNullSymbol` => {
            arguments match {
              case b: BooleanExpression if b.value == true => Comparator.IS_NULL
              case b: BooleanExpression if b.value == false => Comparator.IS_NOT_NULL
              case _ => throw new IllegalArgumentException("IsNullSymbol must have Boolean argument")
            }
          }
        }

        //TODO determine field type
        val simpleField = new SimpleField[T](field.value, DBT.UNKNOWN)

        // Null checks take no value, so only the other comparators convert the argument.
        op match {
          case Comparator.IS_NULL => simpleField isNull
          case Comparator.IS_NOT_NULL => simpleField isNotNull
          case _ => simpleField.compare(op, argToCompareValue[T](arguments))
        }
      }
      // Each child is converted recursively, so nested groups keep their structure.
      case and: AndExpression => new CombinedCondition(QueryOperator.AND, and.expressions.map(toConditionConversion).asJava)
      case or: OrExpression => new CombinedCondition(QueryOperator.OR, or.expressions.map(toConditionConversion).asJava)
    }
  }

  /**
   * Case order matters: "42" becomes Long 42, "4.2" becomes Double, "true" becomes Boolean, and
   * anything else stays a String. A leading minus sign is accepted, so "-5" becomes Long -5. The cast
   * to T is unchecked.
   */
  private def argToCompareValue[T](arg: RsqlValueSymbol): T = {

    val result = arg match {
      case c: ConstExpression if isAllDigits(c.value()) =>
        c.value.toLong
      case c: ConstExpression if isDecimal(c.value()) =>
        c.value.toDouble
      case c: ConstExpression if isBoolean(c.value()) =>
        c.value().toBoolean
      case c: ConstExpression => c.value()
      case b: BooleanExpression => b.value
      case e: EscConstExpression => e.value()
      // Each element follows the same rules, so elements "1" and "a" yield a Java list of Long 1
      // and String "a".
      case lve: ListValuesExpression => lve.values.map(v => argToCompareValue[Any](v)).asJava
    }

    result.asInstanceOf[T]
  }

  private def isAllDigits(value: String): Boolean = value.matches("^-?\\d+$")
  private def isDecimal(value: String): Boolean = value.matches("^-?\\d+\\.\\d+$")
  /**
   * Defers to StringOps.toBoolean, which accepts "true" or "false" in any letter case.
   */
  private def isBoolean(value: String): Boolean = Try(value.toBoolean).isSuccess
}

object RsqlToConditionConversion extends RsqlToConditionConversion
