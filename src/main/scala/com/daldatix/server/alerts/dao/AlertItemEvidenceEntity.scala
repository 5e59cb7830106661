/*
 * Maps rows of the alert_item_evidence table into AlertItemEvidenceEntity values through
 * scalikejdbc's SQLSyntaxSupport. The full mapper reads every column: it casts the tags column to
 * a java.util.Map and parses the metrics text as JSON. The minimal mapper returns None when the id
 * column is null.
 */
package com.daldatix.server.alerts.dao

import scalikejdbc._
import spray.json._

import scala.collection.JavaConversions.mapAsScalaMap

case class AlertItemEvidenceEntity(
  id: Long,
  itemId: String,
  tags: Map[String, String],
  metricsType: String,
  metrics: JsArray,
  step: Int,
  startTimestamp: Long)

object AlertItemEvidenceEntity extends SQLSyntaxSupport[AlertItemEvidenceEntity] {

  override val tableName = "alert_item_evidence"

  /**
   * Field names such as itemId resolve to these snake_case columns through scalikejdbc's default
   * name conversion.
   */
  override val columns = Seq("id", "item_id", "tags", "metrics_type", "metrics", "step", "start_timestamp")

  def apply(evidence: SyntaxProvider[AlertItemEvidenceEntity])(rs: WrappedResultSet): AlertItemEvidenceEntity =
    // Delegates using the result-name aliases, so both overloads read the same labels.
    apply(evidence.resultName)(rs)
  def apply(evidence: ResultName[AlertItemEvidenceEntity])(rs: WrappedResultSet): AlertItemEvidenceEntity = new AlertItemEvidenceEntity(
    id = rs.long(evidence.field("id")),
    itemId = rs.string(evidence.field("itemId")),
    tags = rs.any(evidence.field("tags")).asInstanceOf[java.util.Map[String, String]].toMap,
    metricsType = rs.string(evidence.field("metricsType")),
    metrics = rs.string(evidence.field("metrics")).parseJson match {
      // Only a JSON array is kept; invalid JSON text still throws from parseJson.
      case ja: JsArray => ja
      // Any other JSON value, e.g. an object, becomes an empty array.
      case _ => JsArray()
    },
    step = rs.int(evidence.field("step")),
    startTimestamp = rs.long(evidence.field("startTimestamp")))

  // Reads only the identifying columns; metrics, step and start timestamp are left empty
  def optMinimal(evidence: SyntaxProvider[AlertItemEvidenceEntity])(rs: WrappedResultSet): Option[AlertItemEvidenceEntity] =
    // The id is checked once as an option so that the other columns are read only for rows with an
    // id.
    rs.longOpt(evidence.resultName.field("id")).map(id => new AlertItemEvidenceEntity(
      id = rs.long(evidence.resultName.field("id")),
      itemId = rs.string(evidence.resultName.field("itemId")),
      tags = rs.any(evidence.resultName.field("tags")).asInstanceOf[java.util.Map[String, String]].toMap,
      metricsType = rs.string(evidence.resultName.field("metricsType")),
      metrics = JsArray(),
      step = 0,
      startTimestamp = 0))
}
