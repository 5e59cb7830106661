/*
 * Stores, for each rule name, the time it was last updated, in the rule_last_updated table through
 * scalikejdbc. Reads load every row into a map keyed by rule. Writes stamp the current time,
 * inserting a row for an unseen rule and updating the existing row otherwise. Both methods default
 * to AutoSession when no session is given.
 */
package com.daldatix.server.rules.dao

import com.daldatix.server.rules.dao.RulesLastUpdatedDao.RuleLastUpdatedData
import org.joda.time.DateTime
import scalikejdbc._

class SqlRulesLastUpdatedDao extends RulesLastUpdatedDao {

  import RuleLastUpdatedEntity.{column, syntax}

  /**
   * Table alias used in the select so that result columns carry names the entity's apply can read
   * back.
   */
  private val rlu = syntax("rlu")

  override def getRulesLastUpdatedData()(implicit session: DBSession = AutoSession): Map[String, RuleLastUpdatedData] = {
    val ruleLastUpdatedEntities: List[RuleLastUpdatedEntity] = withSQL {
      select.from(RuleLastUpdatedEntity as rlu)
    }.map(RuleLastUpdatedEntity(rlu.resultName)).list().apply()

    // If two rows share a rule, toMap keeps the one that comes later in list order.
    ruleLastUpdatedEntities.map(l => l.rule -> RuleLastUpdatedData(l.rule, l.lastUpdatedAt)).toMap
  }

  override def updateLastUpdatedAt(rule: String)(implicit session: DBSession = AutoSession): Unit = {
    // Existence is checked by loading the whole table, so each write costs a full read first; the
    // implicit session is passed through to that read.
    if (!getRulesLastUpdatedData().contains(rule)) {
      withSQL {
        insert
          .into(RuleLastUpdatedEntity)
          .namedValues(
            column.rule -> rule,
            column.lastUpdatedAt -> DateTime.now())
      }.update().apply()
    } else {
      withSQL {
        update(RuleLastUpdatedEntity)
          .set(
            column.lastUpdatedAt -> DateTime.now())
          .where.eq(column.rule, rule)
      }.update().apply()
    }
  }
}

case class RuleLastUpdatedEntity(rule: String, lastUpdatedAt: DateTime)

object RuleLastUpdatedEntity extends SQLSyntaxSupport[RuleLastUpdatedEntity] {

  override val tableName: String = "rule_last_updated"

  /**
   * Lets callers pass the syntax provider itself and delegates to the ResultName overload below.
   */
  def apply(cs: SyntaxProvider[RuleLastUpdatedEntity])(rs: WrappedResultSet): RuleLastUpdatedEntity = apply(cs.resultName)(rs)

  def apply(ruleLastUpdated: ResultName[RuleLastUpdatedEntity])(rs: WrappedResultSet): RuleLastUpdatedEntity = new RuleLastUpdatedEntity(
    rule = rs.string(ruleLastUpdated.rule),
    lastUpdatedAt = rs.jodaDateTime(ruleLastUpdated.lastUpdatedAt))
}
