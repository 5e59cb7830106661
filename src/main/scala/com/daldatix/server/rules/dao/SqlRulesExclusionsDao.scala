/*
 * Stores rule exclusions (a pattern under a rule name) and the labels linked to them in two
 * PostgreSQL tables through ScalikeJDBC. Reads left-join each exclusion to its label rows and fold
 * the joined rows into one entity per exclusion, with its mapping filled in. Creation inserts the
 * exclusion first, then batch-inserts label rows that use its generated id. Every lookup and
 * change is scoped by rule name as well as id; addMappings and removeMappings call getExclusion
 * first to check that the exclusion exists under that rule. Most methods default to AutoSession,
 * but renamePattern needs a session in scope.
 */
package com.daldatix.server.rules.dao

import com.daldatix.server.db.PostgresqlExtensions
import org.joda.time.DateTime
import scalikejdbc._

/**
 * mapping has no column of its own; the row mappers leave it empty and the DAO's join queries fill
 * it.
 */
case class IssueItemExclusionsEntity(id: Long, ruleName: String, pattern: String, createdAt: DateTime, updatedAt: DateTime, mapping: Seq[IssueItemExclusionsLabelsEntity])

object IssueItemExclusionsEntity extends SQLSyntaxSupport[IssueItemExclusionsEntity] {
  override val tableName = "issue_item_exclusions"
  /**
   * Only stored columns are listed, so mapping is left out; result-name fields such as rn.ruleName
   * resolve to these snake_case names.
   */
  override val columns = Seq("id", "rule_name", "pattern", "created_at", "updated_at")

  def apply(ab: SyntaxProvider[IssueItemExclusionsEntity])(
    rs: WrappedResultSet): IssueItemExclusionsEntity = apply(ab.resultName)(rs)
  /**
   * Reads through aliased result names, so it only fits queries that select through a matching
   * syntax provider.
   */
  def apply(rn: ResultName[IssueItemExclusionsEntity])(rs: WrappedResultSet): IssueItemExclusionsEntity =
    new IssueItemExclusionsEntity(
      id = rs.long(rn.id),
      ruleName = rs.string(rn.ruleName),
      pattern = rs.string(rn.pattern),
      createdAt = rs.jodaDateTime(rn.createdAt),
      updatedAt = rs.jodaDateTime(rn.updatedAt),
      mapping = Seq())

  // None when the row carries no exclusion id (e.g. an unmatched outer join)
  def opt(m: SyntaxProvider[IssueItemExclusionsEntity])(
    rs: WrappedResultSet): Option[IssueItemExclusionsEntity] = rs.longOpt(m.resultName.id).map(_ => apply(m)(rs))
}

case class IssueItemExclusionsLabelsEntity(issueItemExclusionId: Long, labelId: Long, createdAt: DateTime)

object IssueItemExclusionsLabelsEntity extends SQLSyntaxSupport[IssueItemExclusionsLabelsEntity] {
  override val tableName = "issue_item_exclusions_labels"
  override val columns = Seq("issue_item_exclusion_id", "label_id", "created_at")

  def apply(ab: SyntaxProvider[IssueItemExclusionsLabelsEntity])(
    rs: WrappedResultSet): IssueItemExclusionsLabelsEntity = apply(ab.resultName)(rs)
  def apply(rn: ResultName[IssueItemExclusionsLabelsEntity])(rs: WrappedResultSet): IssueItemExclusionsLabelsEntity =
    new IssueItemExclusionsLabelsEntity(
      issueItemExclusionId = rs.long(rn.issueItemExclusionId),
      labelId = rs.long(rn.labelId),
      createdAt = rs.jodaDateTime(rn.createdAt))

  // None when the row carries no mapping (e.g. an unmatched outer join)
  def opt(m: SyntaxProvider[IssueItemExclusionsLabelsEntity])(
    rs: WrappedResultSet): Option[IssueItemExclusionsLabelsEntity] =
    // The id serves as a presence test: when the left join finds no label row it is NULL, so None
    // results and toMany gathers an empty list.
    rs.longOpt(m.resultName.issueItemExclusionId).map(_ => apply(m)(rs))
}

class SqlRulesExclusionsDao extends RulesExclusionsDao with PostgresqlExtensions {

  /**
   * These aliases must be the same in the from/leftJoin clauses and in the one/toMany mappers, or
   * the result names will not match.
   */
  val iie = IssueItemExclusionsEntity.syntax("iie")
  val iiem = IssueItemExclusionsLabelsEntity.syntax("iiem")

  override def getExclusions(ruleId: String)(
    implicit session: DBSession = AutoSession): Seq[IssueItemExclusionsEntity] = {

    // The left join yields one row per linked label, or one row with NULL label columns;
    // one/toMany groups them, so an exclusion linked to labels 3 and 5 comes back once with two
    // mapping entries.
    withSQL {
      select
        .from(IssueItemExclusionsEntity as iie)
        .leftJoin(IssueItemExclusionsLabelsEntity as iiem)
        .on(iie.id, iiem.issueItemExclusionId)
        .where
        .eq(iie.ruleName, ruleId)
    }.one(IssueItemExclusionsEntity(iie))
      .toMany(IssueItemExclusionsLabelsEntity.opt(iiem))
      .map((exclusions, mapping) => exclusions.copy(mapping = mapping))
      .list
      .apply()
  }

  override def createExclusion(ruleName: String, pattern: String, labels: List[Long])(
    implicit session: DBSession = AutoSession): Long = {
    val exclusionColumn = IssueItemExclusionsEntity.column
    val mappingColumn = IssueItemExclusionsLabelsEntity.column
    val now = DateTime.now

    // The generated id is needed so the label rows below can reference the new exclusion.
    val key = withSQL {
      insert
        .into(IssueItemExclusionsEntity)
        .namedValues(
          exclusionColumn.ruleName -> ruleName,
          exclusionColumn.pattern -> pattern,
          exclusionColumn.createdAt -> now,
          exclusionColumn.updatedAt -> now)
    }.updateAndReturnGeneratedKey("id").apply()

    // Each Seq fills the three ? placeholders in order: exclusion id, label id, creation time; an
    // empty labels list gives the batch no parameter sets.
    val mapping = labels.map { x =>
      Seq(key, x, now)
    }
    withSQL {
      insert
        .into(IssueItemExclusionsLabelsEntity)
        .namedValues(
          mappingColumn.issueItemExclusionId -> sqls.?,
          mappingColumn.labelId -> sqls.?,
          mappingColumn.createdAt -> sqls.?)
    }.batch(mapping: _*).apply()

    key
  }

  /**
   * Both id and rule name must match, so an id that belongs to another rule deletes nothing and
   * returns false.
   */
  override def deleteExclusion(ruleName: String, exclusionId: Long)(implicit session: DBSession = AutoSession): Boolean = {
    val column = IssueItemExclusionsEntity.column
    withSQL {
      delete
        .from(IssueItemExclusionsEntity)
        .where
        .eq(column.id, exclusionId)
        .and
        .eq(column.ruleName, ruleName)
    }.update().apply() > 0
  }

  /**
   * Gives None when the id does not exist under this rule name, which the mapping methods rely on
   * as an ownership check.
   */
  override def getExclusion(ruleName: String, exclusionId: Long)(implicit session: DBSession = AutoSession): Option[IssueItemExclusionsEntity] = {
    withSQL{
      select
        .from(IssueItemExclusionsEntity as iie)
        .leftJoin(IssueItemExclusionsLabelsEntity as iiem)
        .on(iie.id, iiem.issueItemExclusionId)
        .where.eq(iie.id,exclusionId).and.eq(iie.ruleName,ruleName)
    }.one(IssueItemExclusionsEntity.apply(iie))
      .toMany(IssueItemExclusionsLabelsEntity.opt(iiem))
      .map{ (exclusions, mapping) => exclusions.copy(mapping = mapping)}
      .single().apply()
  }

  override def addMappings(ruleName: String, exclusionId: Long, labels: List[Long])(implicit session: DBSession = AutoSession): Boolean = {
    val column = IssueItemExclusionsLabelsEntity.column
    val now = DateTime.now()
    val batch = labels.map{ x => Seq(exclusionId,x,now) }

    // Writes nothing and returns false when the exclusion is not under this rule or no labels were
    // given.
    if(getExclusion(ruleName, exclusionId).nonEmpty && batch.nonEmpty){
      withSQL {
        insert.into(IssueItemExclusionsLabelsEntity).namedValues(
          column.issueItemExclusionId -> sqls.?,
          column.labelId -> sqls.?,
          column.createdAt -> sqls.?
        )
      }.batch(labels.map{ x => Seq(exclusionId,x,now) }: _*).apply()
      true
    } else {
      false
    }
  }

  /**
   * Returns false both when the exclusion is not found under the rule and when none of the listed
   * labels were linked.
   */
  override def removeMappings(ruleName: String, exclusionId: Long, labels: List[Long])(implicit session: DBSession = AutoSession): Boolean =
  if (getExclusion(ruleName, exclusionId).nonEmpty){
    withSQL {
      delete.from(IssueItemExclusionsLabelsEntity as iiem)
        .where.eq(iiem.issueItemExclusionId,exclusionId).and.in(iiem.labelId,labels)
    }.update().apply() > 0
  } else false

  /**
   * The ne condition skips a row whose pattern already equals the new one, so renaming to the same
   * pattern returns false.
   */
  override def renamePattern(ruleName: String, exclusionId: Long, pattern: String)(implicit session: DBSession): Boolean = {
    val column = IssueItemExclusionsEntity.column
    withSQL {
      update(IssueItemExclusionsEntity).set(column.pattern -> pattern)
        .where.eq(column.id, exclusionId).and.ne(column.pattern, pattern).and.eq(column.ruleName, ruleName)
    }.executeUpdate().apply() > 0
  }
}
