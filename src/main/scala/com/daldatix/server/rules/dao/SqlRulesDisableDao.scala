/*
 * Records which rules are disabled in the rules_disable table. A row with a null label_id disables
 * a rule everywhere, and a row with a label id disables it for that label's devices. Reads map
 * rows through RuleDisableEntity, and each write inserts or deletes one row shape, returning true
 * only when a row changed. Every method uses the caller's implicit session, which defaults to
 * AutoSession except in getDisabledDevices.
 */
package com.daldatix.server.rules.dao

import com.daldatix.server.db.PostgresqlExtensions._
import com.daldatix.server.rules.dao.RulesDisableDao.RuleDisableData
import scalikejdbc._

class SqlRulesDisableDao extends RulesDisableDao {
  private val rd = RuleDisableEntity.syntax("rd")

  override def getDisabledRules()(implicit session: DBSession = AutoSession): Set[String] = withSQL {
    // In scalikejdbc, eq with null renders as IS NULL, so only rows with no label match and a rule
    // with only label rows is left out.
    select.from(RuleDisableEntity as rd).where.eq(rd.field("labelId"), null)
  }.map(RuleDisableEntity(rd.resultName)).list().apply().map(_.rule).toSet

  override def getDisabledRulesData()(implicit session: DBSession = AutoSession): Map[String, RuleDisableData] =
    withSQL {
      select.from(RuleDisableEntity as rd)
    }.map(RuleDisableEntity(rd.resultName)).list().apply().groupBy(_.rule).map {
      case (ruleId, entities) =>
        val labels = entities.map(_.labelId)

        // For example, rows (r1, None) and (r1, Some(5)) give RuleDisableData(r1, List(5), true),
        // where the flag marks that a row with no label exists.
        ruleId -> RuleDisableData(ruleId, labels.flatten, labels.contains(None))
    }

  override def getDisabledDevices(ruleId: String)(implicit session: DBSession): Set[String] = {
    // The left join keeps rows with no label, whose device_id comes back null and is dropped by
    // flatten, so only devices reached through label rows remain.
    sql"""SELECT DISTINCT device_id FROM rules_disable AS rd
                    LEFT JOIN label_devices AS ld ON rd.label_id = ld.label_id
                    WHERE rd.rule = $ruleId""".map(_.stringOpt("device_id")).list().apply().flatten.toSet
  }

  override def markDisabled(id: String)(implicit session: DBSession = AutoSession): Boolean = {
    // Shadows the syntax alias with plain column names, which insert and delete use.
    val rd = RuleDisableEntity.column

    // An already disabled rule returns false without writing, and the insert still skips on
    // conflict.
    if (getDisabledRules().contains(id)) {
      false
    } else {
      val affectedRows = withSQL {
        insert
          .into(RuleDisableEntity)
          .namedValues(
            rd.field("rule") -> id,
            rd.field("labelId") -> null
          )
          .onConflictDoNothing()
      }.update().apply()

      affectedRows > 0
    }
  }

  override def markEnabled(id: String)(implicit session: DBSession = AutoSession): Boolean = {
    val rd = RuleDisableEntity.column

    // Removes only the row with no label, so label rows keep the rule disabled for their devices.
    val affectedRows = withSQL {
      delete
        .from(RuleDisableEntity)
        .where
        .eq(rd.field("rule"), id)
        .and
        .eq(rd.field("labelId"), null)
    }.update().apply()

    affectedRows > 0
  }

  override def addDisabledLabel(ruleId: String, labelId: Long)(implicit session: DBSession = AutoSession): Boolean = {
    val rd = RuleDisableEntity.column

    val affectedRows = withSQL {
      insert
        .into(RuleDisableEntity)
        .namedValues(
          rd.field("rule") -> ruleId,
          rd.field("labelId") -> labelId
        )
        .onConflictDoNothing()
    }.update().apply()

    affectedRows > 0
  }

  override def removeDisabledLabel(ruleId: String, labelId: Long)(implicit session: DBSession = AutoSession): Boolean = {
    val rd = RuleDisableEntity.column

    val affectedRows = withSQL {
      delete
        .from(RuleDisableEntity)
        .where
        .eq(rd.field("rule"), ruleId)
        .and
        .eq(rd.field("labelId"), labelId)
    }.update().apply()

    affectedRows > 0
  }
}

/**
 * A labelId of None marks a row that disables the rule everywhere.
 */
case class RuleDisableEntity(rule: String, labelId: Option[Long])

object RuleDisableEntity extends SQLSyntaxSupport[RuleDisableEntity] {
  override val tableName = "rules_disable"

  def apply(cs: SyntaxProvider[RuleDisableEntity])(rs: WrappedResultSet): RuleDisableEntity = apply(cs.resultName)(rs)

  def apply(ruleDisable: ResultName[RuleDisableEntity])(rs: WrappedResultSet): RuleDisableEntity =
    RuleDisableEntity(
      rule = rs.string(ruleDisable.field("rule")),
      labelId = rs.longOpt(ruleDisable.field("labelId"))
    )
}
