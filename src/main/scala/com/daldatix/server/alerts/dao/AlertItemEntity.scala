/*
 * Maps rows of the alert_item table onto immutable alert item records with scalikejdbc, reading
 * each column through the query's aliased result names. The two readers share one column mapping;
 * opt wraps it for joins where the item may be absent.
 */
package com.daldatix.server.alerts.dao

import org.joda.time.DateTime
import scalikejdbc._

/**
 * The readers below never fill evidences, so it stays Nil unless a caller adds the evidence rows
 * itself.
 */
case class AlertItemEntity(id: Long,
                           alertId: String,
                           itemKey: String,
                           header: String,
                           description: String,
                           acked: Boolean,
                           resolved: Boolean,
                           lastOccurrence: DateTime,
                           cooldownAt: Option[DateTime],
                           evidences: Seq[AlertItemEvidenceEntity] = Nil)

object AlertItemEntity extends SQLSyntaxSupport[AlertItemEntity] {
  override val tableName = "alert_item"

  /**
   * Delegates to the ResultName overload so both readers use one column mapping.
   */
  def apply(ai: SyntaxProvider[AlertItemEntity])(rs: WrappedResultSet): AlertItemEntity = apply(ai.resultName)(rs)
  def apply(item: ResultName[AlertItemEntity])(rs: WrappedResultSet): AlertItemEntity = new AlertItemEntity(
    rs.long(item.id),
    rs.string(item.alertId),
    rs.string(item.itemKey),
    rs.string(item.header),
    rs.string(item.description),
    rs.boolean(item.acked),
    rs.boolean(item.resolved),
    rs.jodaDateTime(item.lastOccurrence),
    rs.jodaDateTimeOpt(item.cooldownAt)
  )

  /**
   * Meant for outer joins: a null id means no matching row, which gives None instead of a broken
   * entity.
   */
  def opt(m: SyntaxProvider[AlertItemEntity])(rs: WrappedResultSet): Option[AlertItemEntity] =
    rs.stringOpt(m.resultName.id).map(_ => apply(m)(rs))
}
