/*
 * Maps rows of the alert_block table to AlertBlockEntity values with scalikejdbc, reading each
 * column under its aliased result name.
 */
package com.daldatix.server.alerts.dao

import scalikejdbc._

case class AlertBlockEntity(alertId: String, blockType: String, header: String, blockPosition: Int, content: String)
object AlertBlockEntity extends SQLSyntaxSupport[AlertBlockEntity] {

  override val tableName = "alert_block"

  /**
   * Delegates to the result-name overload so columns are read under the aliases a select built
   * with this provider returns.
   */
  def apply(ab: SyntaxProvider[AlertBlockEntity])(rs: WrappedResultSet): AlertBlockEntity =
    AlertBlockEntity.apply(ab.resultName)(rs)
  def apply(block: ResultName[AlertBlockEntity])(rs: WrappedResultSet): AlertBlockEntity =
    new AlertBlockEntity(
      rs.string(block.field("alertId")),
      rs.string(block.field("blockType")),
      rs.string(block.field("header")),
      rs.int(block.field("blockPosition")),
      rs.string(block.field("content"))
    )

  def opt(m: SyntaxProvider[AlertBlockEntity])(rs: WrappedResultSet): Option[AlertBlockEntity] =
    // A null alertId, such as an outer join with no matching block yields, gives None instead of
    // an entity.
    rs.stringOpt(m.resultName.field("alertId")).map(_ => AlertBlockEntity(m)(rs))

}
