/*
 * Maps rows of the alert_evidence table into AlertEvidenceEntity values through scalikejdbc. A
 * full read parses the metrics column as JSON and turns the tags column, which the driver returns
 * as a Java map, into a Scala map. A minimal read takes only the identifying columns and fills
 * metrics, step and start timestamp with defaults.
 */
package com.daldatix.server.alerts.dao

import scalikejdbc._
import spray.json.{ JsArray, _ }

import scala.collection.JavaConversions._

case class AlertEvidenceEntity(id: Long, alertId: String, tags: Map[String, String], metricsType: String, metrics: JsArray, step: Int, startTimestamp: Long)

object AlertEvidenceEntity extends SQLSyntaxSupport[AlertEvidenceEntity] {

  override val tableName = "alert_evidence"

  /**
   * Delegates to the ResultName overload so both entry points share one mapping.
   */
  def apply(evidence: SyntaxProvider[AlertEvidenceEntity])(rs: WrappedResultSet): AlertEvidenceEntity = apply(evidence.resultName)(rs)

  def apply(evidence: ResultName[AlertEvidenceEntity])(rs: WrappedResultSet): AlertEvidenceEntity = {
    // Anything that does not parse to a JSON array is stored as an empty array
    val metrics = rs.string(evidence.metrics).parseJson match {
      case v: JsArray => v
      case _          => JsArray()
    }
    AlertEvidenceEntity(
      rs.long(evidence.id),
      rs.string(evidence.alertId),
      rs.any(evidence.tags).asInstanceOf[java.util.Map[String, String]].toMap,
      rs.string(evidence.metricsType),
      metrics,
      rs.int(evidence.step),
      rs.long(evidence.startTimestamp)
    )
  }

  /**
   * Reads only id, alert_id, tags and metrics_type, so a select that leaves out the other three
   * columns still maps; the empty array and zeros are placeholders, not stored values.
   */
  def applyMinimal(evidence: SyntaxProvider[AlertEvidenceEntity])(rs: WrappedResultSet): AlertEvidenceEntity = new AlertEvidenceEntity(
    rs.long(evidence.resultName.id),
    rs.string(evidence.resultName.alertId),
    rs.any(evidence.resultName.tags).asInstanceOf[java.util.Map[String, String]].toMap,
    rs.string(evidence.resultName.metricsType),
    JsArray(),
    0,
    0L
  )

  /**
   * Each name is the snake_case form of a field, listed in constructor order, and SQLSyntaxSupport
   * uses this list instead of reading the table's metadata.
   */
  override val columns = Seq("id", "alert_id", "tags", "metrics_type", "metrics", "step", "start_timestamp")
}
