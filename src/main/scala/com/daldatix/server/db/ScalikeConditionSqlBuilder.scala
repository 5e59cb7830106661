/*
 * Turns a query Condition tree into a scalikejdbc SQL fragment over the columns of the one table
 * alias given to the class. build(Condition) picks the overload by subtype, and combined
 * conditions recurse back through it for each child.
 */
package com.daldatix.server.db

import java.text.SimpleDateFormat
import java.util.UUID

import com.daldatix.server.sensor.dal.query._
import scalikejdbc._

import scala.collection.JavaConverters._

class ScalikeConditionSqlBuilder[A](a: QuerySQLSyntaxProvider[SQLSyntaxSupport[A],A]) {
  def build(c: Condition): SQLSyntax = {
    c match {
      case cc: CompareCondition[_] => build(cc)
      case cc: CombinedCondition => build(cc)
      case cc: IsNullCondition => build(cc)
      case _: EmptyCondition => sqls"1=1"
    }
  }

  def build(condition: CompareCondition[_]) = {
    val fieldName = condition.getField.getName
    val op = condition.getComparator.toSQL
    val fieldType = condition.getField.getType
    // The operator text is spliced in raw, while values go through interpolation as bound
    // parameters.
    val operator = SQLSyntax.createUnsafely(op)
    val values = if (Seq(Comparator.IN, Comparator.NOT_IN).contains(condition.getComparator)) condition.getValue.asInstanceOf[java.util.List[Object]].asScala
                 else Seq(condition.getValue)
    val vv = values.map(v => {
      if (DbFieldType.DATE_NO_TIMEZONE.equals(fieldType) && v.isInstanceOf[String]) {
        //if we got a string to compare to a date field, do the best to parse
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(v.toString)
      } else if (DbFieldType.UUID.equals(fieldType)) {
        UUID.fromString(v.toString)
      } else v
    })
    // A single value is unwrapped, so a one-element IN renders as "col IN (?)"; several values
    // stay a Seq and expand to "?, ?".
    val finalValue = if (vv.size == 1) vv.head else vv
    sqls"${a.column(fieldName)} ${operator} (${finalValue})"
  }

  def build(combinedCondition: CombinedCondition): SQLSyntax = {
    // OR starts from the false 1=2 and other operators from the true 1=1, so the seed never
    // changes the result, and an empty OR matches nothing.
    val initialCondition = (combinedCondition.operator == null && QueryOperator.OR == null) || (null != combinedCondition.operator && combinedCondition.operator.equals(QueryOperator.OR)) match {
      case true => sqls"1=2"
      case false => sqls"1=1"
    }
    val condition = combinedCondition.conditions.asScala.foldLeft(initialCondition){
      // The seed is never empty, so this case always applies: OR over x and y gives "1=2 OR (x) OR
      // (y)".
      case (result, c) if (!result.isEmpty) => sqls"${result} ${SQLSyntax.createUnsafely(combinedCondition.operator.toSQL)} (${build(c)})"
      case (result, c) if (result.isEmpty) => sqls"${build(c)}"
      case (result, _) => result
    }
    condition
  }

  def build(condition: IsNullCondition) = {
    val fieldName = condition.getField.getName
    val op = condition.getComparator.toSQL
    val operator = SQLSyntax.createUnsafely(op)
    sqls"${a.column(fieldName)} ${operator}"
  }
}
