package com.daldatix.server.db

import java.text.SimpleDateFormat
import java.util.UUID

import com.daldatix.server.alerts.dao.AlertEntity
import com.daldatix.server.devices.dao.DeviceEntity
import com.daldatix.server.devices.labels.dao.LabelToDeviceEntity
import com.daldatix.server.sensor.dal.query._
import scalikejdbc._

import scala.collection.JavaConverters._

/**
  * This SQL Builder will use the separated repository tables to fetch rows from and apply the query on
  */
class ScalikeAlertConditionSqlBuilder(alert: QuerySQLSyntaxProvider[SQLSyntaxSupport[AlertEntity], AlertEntity],
                                      label: QuerySQLSyntaxProvider[SQLSyntaxSupport[LabelToDeviceEntity], LabelToDeviceEntity],
                                      device: QuerySQLSyntaxProvider[SQLSyntaxSupport[DeviceEntity], DeviceEntity])
{
  /**
   * Any other Condition subtype throws a MatchError; an EmptyCondition matches every row.
   */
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
    val operator = SQLSyntax.createUnsafely(op)
    // IN and NOT_IN require a java.util.List value, otherwise the cast throws.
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
    // A one-element list binds as a scalar; a longer Seq binds one placeholder per element, e.g.
    // IN [a, b] gives "col IN (?, ?)".
    val finalValue = if (vv.size == 1) vv.head else vv

    // the field may belong to the alert, label or device table; try each in turn
    try {
      // column throws for a name the table lacks, so a name in several tables resolves to alert
      // first, then label, then device.
      sqls"${alert.column(fieldName)} ${operator} (${finalValue})"
    } catch {
      case e: Exception =>
        try{
          sqls"${label.column(fieldName)} ${operator} (${finalValue})"
        } catch {
          case e: Exception =>
            // A field found in none of the tables throws here.
            sqls"${device.column(fieldName)} ${operator} (${finalValue})"
        }
    }
  }

  def build(combinedCondition: CombinedCondition): SQLSyntax = {
    // OR seeds with the false 1=2 and other operators with the true 1=1, so an empty list matches
    // nothing under OR and everything otherwise.
    val initialCondition = (combinedCondition.operator == null && QueryOperator.OR == null) || (null != combinedCondition.operator && combinedCondition.operator.equals(QueryOperator.OR)) match {
      case true => sqls"1=2"
      case false => sqls"1=1"
    }
    val condition = combinedCondition.conditions.asScala.foldLeft(initialCondition){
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
    try {
      sqls"${alert.column(fieldName)} ${operator}"
    } catch {
      case e: Exception =>
        try{
          sqls"${label.column(fieldName)} ${operator}"
        } catch {
          case e: Exception =>
            // A field found in none of the tables throws here.
            sqls"${device.column(fieldName)} ${operator}"
        }
    }
  }

}
