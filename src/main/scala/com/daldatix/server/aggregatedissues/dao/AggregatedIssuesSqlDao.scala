/*
 * Maps three PostgreSQL tables (aggregated issues, their alert links and aggregation rules) to
 * case classes with scalikejdbc, and implements the aggregated-issue DAO over them. Every write
 * that touches an issue (create, associateAlert, resolve) runs inside withinTx. Create and resolve
 * then re-read the issue through selectAggregatedIssues in the same session, so callers get the
 * stored row back. Every issue read is one left-joined select whose alert rows are folded into the
 * issue's alert list. Ids arrive as strings and are parsed with UUID.fromString before any SQL
 * runs, so a malformed id throws IllegalArgumentException and no query is sent.
 */
package com.daldatix.server.aggregatedissues.dao

import java.util.UUID

import com.daldatix.apidata.issue.{AggregatedIssue, RuleForAggregation}
import com.daldatix.server.db.PostgresqlExtensions
import com.daldatix.server.db.PostgresqlExtensions.SQLUpdateExceptionHandler
import org.joda.time.DateTime
import scalikejdbc._

import scala.collection.JavaConverters._

case class AggregatedIssueAlertEntity(aggregatedIssueId: String, alertId: String)

/**
 * Row mapper for the link table that joins one aggregated issue to one alert; a pair is stored
 * once per insert.
 */
object AggregatedIssueAlertEntity extends SQLSyntaxSupport[AggregatedIssueAlertEntity] {

  override val tableName = "aggregated_issue_alert"

  def apply(entity: SyntaxProvider[AggregatedIssueAlertEntity])
           (rs: WrappedResultSet): AggregatedIssueAlertEntity = apply(entity.resultName)(rs)

  def apply(entity: ResultName[AggregatedIssueAlertEntity])
           (rs: WrappedResultSet): AggregatedIssueAlertEntity =
    AggregatedIssueAlertEntity(rs.string(entity.field("aggregatedIssueId")), rs.string(entity.field("alertId")))

  // None when the left join found no alert row
  def opt(aia: SyntaxProvider[AggregatedIssueAlertEntity])
         (rs: WrappedResultSet): Option[AggregatedIssueAlertEntity] =
    rs.stringOpt(aia.resultName.field("alertId")).map(_ => AggregatedIssueAlertEntity(aia)(rs))

}

/**
 * The alerts field is never read from the row. It stays at its empty default here and is filled by
 * the one-to-many mapping in selectAggregatedIssues.
 */
case class AggregatedIssueEntity(id: String,
                                 name: String,
                                 attributes: Map[String, String],
                                 createdAt: Option[DateTime],
                                 updatedAt: Option[DateTime],
                                 resolved: Boolean,
                                 alerts: Seq[String] = Seq())

object AggregatedIssueEntity extends SQLSyntaxSupport[AggregatedIssueEntity] {
  override val tableName = "aggregated_issue"

  def apply(aggregatedIssueEntity: SyntaxProvider[AggregatedIssueEntity])
           (rs: WrappedResultSet): AggregatedIssueEntity = apply(aggregatedIssueEntity.resultName)(rs)

  def apply(aggregatedIssueEntity: ResultName[AggregatedIssueEntity])
           (rs: WrappedResultSet): AggregatedIssueEntity = {

    val id = rs.string(aggregatedIssueEntity.field("id"))
    val name = rs.string(aggregatedIssueEntity.field("name"))
    // The attributes column may come back as a Scala or a Java map. Generic type patterns are
    // erased, so only the map shape is checked. SQL NULL, or any other value, becomes an empty
    // map.
    val attributes = rs.anyOpt(aggregatedIssueEntity.field("attributes")) match {
      case Some(x: Map[String, String]) => x
      case Some(x: java.util.Map[String, String]) => x.asScala.toMap
      case _ => Map.empty[String, String]
    }

    AggregatedIssueEntity(id, name, attributes, rs.jodaDateTimeOpt(aggregatedIssueEntity.field("createdAt")),
      rs.jodaDateTimeOpt(aggregatedIssueEntity.field("updatedAt")), rs.boolean(aggregatedIssueEntity.field("resolved")))
  }
}

case class RuleForAggregationEntity(ruleName: String, canOpen: Boolean)

object RuleForAggregationEntity extends SQLSyntaxSupport[RuleForAggregationEntity] {

  override val tableName = "rules_for_aggregation"

  def apply(ruleForAggregationEntity: SyntaxProvider[RuleForAggregationEntity])
           (rs: WrappedResultSet): RuleForAggregationEntity = apply(ruleForAggregationEntity.resultName)(rs)

  def apply(rulesForAggregationEntity: ResultName[RuleForAggregationEntity])
           (rs: WrappedResultSet): RuleForAggregationEntity = RuleForAggregationEntity(ruleName = rs.string(rulesForAggregationEntity.field("ruleName")),
    canOpen = rs.boolean(rulesForAggregationEntity.field("canOpen")))
}

class AggregatedIssuesSqlDao extends AggregatedIssuesDao with PostgresqlExtensions {
  /**
   * The issue table gets the explicit alias "ai", while the other two syntaxes use scalikejdbc's
   * default alias.
   */
  val ai = AggregatedIssueEntity.syntax("ai")
  val aia = AggregatedIssueAlertEntity.syntax
  val r = RuleForAggregationEntity.syntax

  override def create(id: Option[String],
                      name: String,
                      attributes: Map[String, String],
                      createdAt: Option[DateTime],
                      updatedAt: Option[DateTime],
                      resolved: Boolean,
                      issues: Seq[String] = Seq())
                     (implicit session: DBSession): Option[AggregatedIssue] = {
    withinTx { implicit session =>
      // A supplied id must be a valid UUID string. With None, a random UUID is generated.
      val uuid = id.map(UUID.fromString(_)).getOrElse(UUID.randomUUID())
      val issueColumn = AggregatedIssueEntity.column
      withSQL {
        insert.into(AggregatedIssueEntity).namedValues(
          issueColumn.id -> uuid,
          issueColumn.name -> name,
          issueColumn.attributes -> (if (attributes.isEmpty) null else attributes.asJava),
          issueColumn.createdAt -> createdAt.getOrElse(DateTime.now()),
          issueColumn.updatedAt -> updatedAt.getOrElse(DateTime.now()),
          issueColumn.resolved -> resolved
        )
      }.update().applyWithErrorHandling()

      // Each link goes through associateAlert, which also sets updatedAt to now. For example,
      // create with issues Seq(a, b) inserts two link rows and runs two updates, so any supplied
      // updatedAt is overwritten.
      issues.foreach(i => associateAlert(uuid.toString, i))
      // Reading in the same session sees the rows just inserted, including the links.
      findById(uuid.toString)
    }
  }

  /**
   * Inserts the link row and then touches the issue's updatedAt. Both steps share one withinTx
   * block and one session.
   */
  override def associateAlert(id: String, alertId: String)(implicit session: DBSession): Unit = {
    withinTx { implicit session =>
      val uuid = UUID.fromString(id)
      val alertColumn = AggregatedIssueAlertEntity.column
      withSQL {
        insert.into(AggregatedIssueAlertEntity).namedValues(
          alertColumn.aggregatedIssueId -> uuid,
          alertColumn.alertId -> UUID.fromString(alertId)
        )
      }.update().applyWithErrorHandling()

      val issueColumn = AggregatedIssueEntity.column

      // If no issue has this id, the update matches zero rows and raises no error.
      withSQL {
        update(AggregatedIssueEntity).set(
          issueColumn.updatedAt -> DateTime.now()
        ).where
          .eq(issueColumn.id, uuid)
      }.executeUpdate().apply()
    }
  }

  /**
   * For an unknown id, the update changes nothing and findById returns None.
   */
  override def resolve(id: String)(implicit session: DBSession): Option[AggregatedIssue] = {
    withinTx { implicit session =>
      val uuid = UUID.fromString(id)
      val issueColumn = AggregatedIssueEntity.column
      withSQL {
        update(AggregatedIssueEntity).set(
          issueColumn.resolved -> true,
          issueColumn.updatedAt -> DateTime.now()
        ).where
          .eq(issueColumn.id, uuid)
      }.executeUpdate().apply()

      findById(id)
    }
  }

  override def findAll()(implicit session: DBSession): Seq[AggregatedIssue] = {
    selectAggregatedIssues().list().apply()
  }

  override def findByIds(ids: String*)(implicit session: DBSession): Seq[AggregatedIssue] = {
    selectAggregatedIssues(
      _.where.in(ai.id, ids.map(UUID.fromString(_)))
    ).list().apply()
  }

  /**
   * single() expects at most one result. The one-to-many grouping collapses an issue's several
   * join rows into one, so it is not tripped by them.
   */
  override def findById(id: String)(implicit session: DBSession): Option[AggregatedIssue] = {
    selectAggregatedIssues(
      _.where.eq(ai.id, UUID.fromString(id))
    ).single().apply()
  }

  override def findByAttributes(attributes: Map[String, String])
                               (implicit session: DBSession): Seq[AggregatedIssue] = {
    // Uses PostgreSQL's containment operator: an issue matches when its attributes hold every
    // given pair, e.g. stored {a:1, b:2} matches query {a:1}. Issues stored with NULL attributes
    // never match, because NULL @> x is not true.
    selectAggregatedIssues(b =>
      b.where(
        sqls"attributes @> ${attributes.asJava}"
      )
    ).list().apply()
  }

  /**
   * The filter applies to the joined link rows. Each returned issue therefore lists only the
   * alerts that matched, not all of its alerts.
   */
  override def findByAlert(alertIds: Seq[String])
                          (implicit session: DBSession): Seq[AggregatedIssue] = {

    val ids = alertIds.map(UUID.fromString(_))
    selectAggregatedIssues(
      _.where.in(aia.alertId, ids)
    ).list().apply()
  }

  override def findAllRulesForAggregation()(implicit session: DBSession): Seq[RuleForAggregation] = {
    selectRulesForAggregation().list().apply()
  }

  /**
   * Unlike the other writes, this one runs directly in the caller's session, without withinTx.
   */
  def addRuleForAggregation(ruleName: String, canOpen: Boolean)(implicit session: DBSession): Unit = {
    val ruleColumn = RuleForAggregationEntity.column
    withSQL {
      insert.into(RuleForAggregationEntity).namedValues(
        ruleColumn.ruleName -> ruleName,
        ruleColumn.canOpen -> canOpen
      )
    }.update().applyWithErrorHandling()
  }

  /**
   * The condition receives the joined select and may add a WHERE clause. The identity default
   * returns every issue.
   */
  private def selectAggregatedIssues(condition: (SelectSQLBuilder[AggregatedIssueEntity]) =>
    SQLBuilder[AggregatedIssueEntity] = o => o): SQL[AggregatedIssue, HasExtractor] = {

    val sqlWithCondition = condition(
      select
        .from(AggregatedIssueEntity as ai)
        .leftJoin(AggregatedIssueAlertEntity as aia).on(ai.id, aia.aggregatedIssueId)
    ).toSQLSyntax

    // Rows are grouped by issue. An issue with two alerts produces two joined rows that collapse
    // into one AggregatedIssue with two alert ids. An issue with no alerts produces one row with a
    // null alertId, which opt turns into None, leaving the list empty.
    sql"${sqlWithCondition}"
      .one(AggregatedIssueEntity(ai))
      .toMany(AggregatedIssueAlertEntity.opt(aia))
      .map { (aggregatedIssue, aggregatedIssueAlerts) =>
        new AggregatedIssue(aggregatedIssue.id,
          aggregatedIssue.name,
          aggregatedIssue.attributes,
          aggregatedIssue.createdAt,
          aggregatedIssue.updatedAt,
          aggregatedIssue.resolved,
          aggregatedIssueAlerts.map(_.alertId))
      }
  }

  private def selectRulesForAggregation(condition: (SelectSQLBuilder[RuleForAggregationEntity])
  => SQLBuilder[RuleForAggregationEntity] = o => o): SQL[RuleForAggregation, HasExtractor] = {
    val sqlWithCondition = condition(
      select
        .from(RuleForAggregationEntity as r)
    ).toSQLSyntax

    // Rules need no join, so each row maps straight to one RuleForAggregation.
    sql"${sqlWithCondition}"
      .map { (rule) =>
        val ru = RuleForAggregationEntity(r)(rule)
        new RuleForAggregation(ru.ruleName, ru.canOpen)
      }
  }

}
