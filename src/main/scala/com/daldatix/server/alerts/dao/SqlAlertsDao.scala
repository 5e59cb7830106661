/*
 * Stores and reads alerts in PostgreSQL through ScalikeJDBC, together with their blocks, items,
 * evidence, notes and links to aggregated issues. Writes insert or upsert these rows, and keep the
 * alert's acked and resolved flags in line with its items. Updates at alert level are copied down
 * to the items, and most updates at item level recompute the alert flag with bool_and. Reads take
 * one of two paths: a paged two-level select joined to blocks and aggregated issues, or a
 * single-alert read that runs separate queries for blocks, evidence, items, notes and aggregated
 * issues. Building an instance may start one background thread that keeps refreshing the
 * alert_search materialized view used by text search; a flag in the companion object, shared by
 * every instance in the JVM, guards that start. Methods that issue several statements wrap them in
 * withinTx so that they share one session.
 */
package com.daldatix.server.alerts.dao

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import com.daldatix.server.aggregatedissues.dao.AggregatedIssueAlertEntity
import com.daldatix.server.api.jsoncommonformatters.BaseDataPointsFormatter
import com.daldatix.server.common.AlertEvidence
import com.daldatix.server.common.data.MetricTags
import com.daldatix.server.db.{PostgresqlExtensions, ScalikeAlertConditionSqlBuilder, ScalikeConditionSqlBuilder}
import com.daldatix.server.db.PostgresqlExtensions.RichInsertSQLBuilder
import com.daldatix.server.devices.dao.DeviceEntity
import com.daldatix.server.devices.labels.dao.LabelToDeviceEntity
import com.daldatix.server.sensor.models.managementprocess.alerts._
import com.daldatix.server.sensor.models.managementprocess.alerts.dto._
import com.daldatix.timeseriesstore.db.BaseDataPoints
import com.daldatix.utils.common.rest.PageResult
import com.typesafe.scalalogging.StrictLogging
import org.joda.time.DateTime
import org.json4s.JsonAST.JObject
import org.postgresql.util.PGobject
import scalikejdbc._
import spray.json._

import scala.collection.JavaConversions.mapAsJavaMap
import scala.concurrent.duration.FiniteDuration

/**
 * Holds state shared by all instances in the JVM. The constructor reads the flag before it starts
 * the reindex thread and sets it once the thread is started, so later instances skip the start.
 */
object SqlAlertsDao {
  /**
    * Whether the alert reindex thread has been started
    */
  var indexerRunning: AtomicBoolean = new AtomicBoolean(false)
}

class SqlAlertsDao(ctx: AlertDaoContext) extends AlertsDao
  with PostgresqlExtensions
  with StrictLogging
  with BaseDataPointsFormatter {

  /**
    * Limits taken from the context for fetching and returning alert notes.
    */
  val FETCH_SIZE_LIMIT = ctx.fetchSizeLimit
  /**
   * NOTES_SIZE_LIMIT caps how many notes createAlertModel keeps for each alert (see
   * collectAlertNotes). FETCH_SIZE_LIMIT is the default row limit of fetchAlertNotes.
   */
  val NOTES_SIZE_LIMIT = ctx.notesSizeLimit
  val NOTES_COUNT_LIMIT = ctx.notesCountLimit

  // This block runs in the constructor, so every new instance checks the flag again. The flag is
  // set only when a thread is actually started. If one instance skips the task because
  // shouldRunIndexTask is false, a later instance built with true can still start it.
  if(!SqlAlertsDao.indexerRunning.get()) {
    /**
      * Starts a single thread that periodically refreshes the text search view;
      * the atomic flag keeps it to one thread at a time.
      */
    if (ctx.shouldRunIndexTask) {
      logger.info(s"Creating thread to refresh alert_search materialized view every ${ctx.reindexInterval.toMillis} Millis")
      // AlertIndexTask loops forever and nothing here stops it or keeps a handle to it, so the
      // thread lives as long as the JVM lets it.
      val reIndexThread = new Thread(new AlertIndexTask(ctx.reindexInterval), "AlertReindex")
      reIndexThread.start()
      SqlAlertsDao.indexerRunning.set(true)
    }
    else {
      logger.info(s"refresh alert_search materialized view WILL NOT run")
    }
  }

  /**
    * define alias snippets
    */
  val a = AlertEntity.syntax("a")
  /**
   * Alias s for a derived table that wraps an inner select of alerts. Including a lets sq(a)
   * resolve alert result columns through the wrapper; the outer joins of text search and of
   * selectPartialAlerts rely on this.
   */
  val sq = SubQuery.syntax("s").include(a)
  val ab = AlertBlockEntity.syntax("ab")
  val an = AlertNoteEntity.syntax("an")
  val ai = AlertItemEntity.syntax("ai")
  val aev = AlertEvidenceEntity.syntax("aev")
  val aiev = AlertItemEvidenceEntity.syntax("aiev")
  val ltd = LabelToDeviceEntity.syntax("ltd")
  val d = DeviceEntity.syntax("d")
  /**
   * Alias s2 for the wrapped, filtered distinct alert select in selectPartialAlerts. Including a,
   * d and ltd lets paging and sort columns be named through sq2(a).
   */
  val sq2 = SubQuery.syntax("s2").include(a, d, ltd)
  val aia = AggregatedIssueAlertEntity.syntax("aia")

  /**
   * Runs the count and the page query in one transaction so both use one session. The limit and
   * offset of the query are echoed into the PageResult as they are, even when 0 means unbounded in
   * searchAlerts.
   */
  override def findAlertPageResult(searchQuery: AlertQuery)(implicit session: DBSession = AutoSession): PageResult[AlertModel] = {
    withinTx { implicit session =>
      val count = countAlerts(searchQuery)
      val result = searchAlerts(searchQuery)
      PageResult(searchQuery.getLimit, searchQuery.getOffset, count, result)
    }
  }

  /**
   * Inserts the alert row, then its blocks as one batch, then its items with their evidence, then
   * the alert-level evidence, all in one transaction. Any exception, including the validation
   * below or a missing metrics key, therefore rolls back every insert.
   */
  override def create(alert: AlertModel,metrics: Map[MetricTags,Seq[BaseDataPoints]])(implicit session: DBSession = AutoSession): AlertModel = {
    withinTx { implicit session =>
      // The UUID primary key is generated here. The numeric alert_id comes from the database, read
      // back through updateAndReturnGeneratedKey.
      val alertUid: UUID = UUID.randomUUID()

      val alertItems = alert.alertItems
      // Runs before any SQL, so a mismatch between the flags of the alert and of its items aborts
      // before anything is written.
      validateAlertItemsStatus(alert, alertItems)

      // Shadows the alias a with plain column names, because INSERT column lists must not carry
      // the table alias.
      val a = AlertEntity.column
      val alertId = withSQL {
        insert.into(AlertEntity).namedValues(
          a.field("id") -> alertUid,
          a.column("type") -> alert.alertType,
          a.field("severity") -> alert.severity.getPriority,
          a.field("createdAt") -> alert.createdAt,
          a.field("updatedAt") -> alert.updatedAt,
          a.field("revalidatedAt") -> alert.revalidatedAt,
          a.field("headline") -> alert.headline,
          a.field("subheadline") -> alert.subHeadline,
          a.field("deviceId") -> UUID.fromString(alert.associatedDeviceId),
          a.field("configurationSetId") -> alert.configurationSetId,
          a.field("ruleUniqueId") -> alert.ruleUniqueId,
          a.field("resolved") -> alert.isResolved,
          a.field("acked") -> alert.isAcked,
          a.field("domain") -> alert.domain,
          a.field("earlySymptom") -> alert.earlySymptom)
      }.updateAndReturnGeneratedKey("alert_id").apply()

      val ab = AlertBlockEntity.column
      // One parameter row per block. The order of values must match the order of the placeholders
      // in the namedValues below: alertId, blockType, header, blockPosition, content.
      val blocksBatchParams: Seq[Seq[Any]] = alert.alertBlocks.map { block =>
        Seq(alertUid, block.blockType.name, block.header, block.position, getContentAsJson(block))
      }

      withSQL {
        insert.into(AlertBlockEntity).namedValues(
          ab.field("alertId") -> sqls.?,
          ab.field("blockType") -> sqls.?,
          ab.field("header") -> sqls.?,
          ab.field("blockPosition") -> sqls.?,
          ab.field("content") -> sqls.?)
      }.batch(blocksBatchParams: _*).apply()

      // Items must be inserted before their evidence, because insertItems needs the item ids the
      // database generates to key the item evidence rows.
      insertItems(alertUid, alertItems,metrics)

      insertAlertEvidence(alertUid, alert.evidence,metrics)

      // Returns the input model with both identifiers filled in. Nothing else is read back from
      // the database.
      alert.copy(id = Some(alertUid.toString), alertId = Some(alertId.intValue()))
    }
  }

  /**
   * Uses the generic condition builder over the alert alias only, so this filter can reference
   * alert columns, while searchAlerts can also use device and label columns. If several alerts
   * match, selectFullAlert returns the one with the latest createdAt, then the lowest severity.
   */
  override def searchFullAlert(searchQuery: AlertQuery)(implicit session: DBSession = AutoSession): Option[AlertModel] = {
    val condition = searchQuery.getAlertFilter
    val visitor = new ScalikeConditionSqlBuilder[AlertEntity](a)

    selectFullAlert(_.where(visitor.build(condition)))
  }

  /**
   * A limit or offset of 0 is turned into None, so no LIMIT or OFFSET clause is emitted; for
   * example, limit 0 and offset 20 skip 20 alerts and return all the rest.
   */
  override def searchAlerts(searchQuery: AlertQuery)(implicit session: DBSession = AutoSession): List[AlertModel] = {
    val condition = searchQuery.getAlertFilter
    val visitor = new ScalikeAlertConditionSqlBuilder(a, ltd, d)
    val limit = searchQuery.getLimit match {
      case 0 => None
      case value => Some(value)
    }
    val offset = searchQuery.getOffset match {
      case 0 => None
      case value => Some(value)
    }
    // The sort is applied twice. conditionSortBy orders the distinct alert subquery before limit
    // and offset pick the page. resultSortBy orders the final rows once blocks and aggregated
    // issues are joined on, since that join multiplies the rows.
    val order: ConditionSQLBuilder[AlertEntity] => PagingSQLBuilder[AlertEntity] = conditionSortBy(searchQuery.getSortBy)
    val resultOrder:  SelectSQLBuilder[AlertEntity] => PagingSQLBuilder[AlertEntity] = resultSortBy(searchQuery.getSortBy)

    selectPartialAlerts(_.where(visitor.build(condition)), order, resultOrder, limit, offset)
  }

  /**
   * Throws IllegalArgumentException for a malformed UUID string, and returns None when no alert
   * has that id.
   */
  override def findByAlertUuid(id: String)(implicit session: DBSession = AutoSession): Option[AlertModel] = {
    selectFullAlert(_.where.eq(a.field("id"), UUID.fromString(id)))
  }

  /**
   * Looks up by the numeric alert_id generated in create, not by the UUID.
   */
  override def findByAlertId(alertId: Int)(implicit session: DBSession = AutoSession): Option[AlertModel] = {
    selectFullAlert(_.where.eq(a.field("alertId"), alertId))
  }

  /**
   * Uses the same joins to device and label as createBaseAlertSelect, so the filter built here
   * sees the same columns as in searchAlerts. It counts distinct alert ids because each label of a
   * device repeats the alert row.
   */
  override def countAlerts(searchQuery: AlertQuery)(implicit session: DBSession = AutoSession): Int = {
    val condition = searchQuery.getAlertFilter
    val visitor = new ScalikeAlertConditionSqlBuilder(a, ltd, d)

    val baseSelect = select(sqls.count(sqls.distinct(a.field("id"))))
      .from(AlertEntity as a)
      .leftJoin(DeviceEntity as d)
      .on(a.field("deviceId"), d.field("id"))
      .leftJoin(LabelToDeviceEntity as ltd)
      .on(ltd.field("deviceId"), d.field("id"))
      .where(visitor.build(condition))

    val finalSql = baseSelect.toSQLSyntax
    // Returns 0 if the query returns no row.
    sql"${finalSql}".map(_.int(1)).single.apply().getOrElse(0)
  }

  /**
   * None counts across all devices; Some of an empty set returns an empty map at once rather than
   * building an empty IN list. Only severities that have at least one active alert appear as keys.
   */
  override def countActiveAlerts(deviceIds: Option[Set[String]] = None)(implicit session: DBSession = AutoSession): Map[String, Int] = {
    if (deviceIds.isDefined && deviceIds.get.isEmpty) {
      return Map()
    }
    val deviceWhere: SQLSyntax = deviceIds.map { deviceIds => sqls"${a.field("deviceId")} IN (${deviceIds.map(UUID.fromString(_))})" }.getOrElse(sqls"1=1")
    // Active means not acked, not resolved and not an early symptom. Each severity priority is
    // mapped to its uid; for example, three such alerts with priority 2 yield toSeverity(2).getUid
    // -> 3.
    sql"SELECT severity, count(1) FROM  ${AlertEntity as a} WHERE ${a.field("acked")} = 'false' AND ${a.field("resolved")} = 'false' AND ${a.field("earlySymptom")} = 'false' And  ${deviceWhere} GROUP BY ${a.field("severity")}".map(rs => {
      AlertSeverity.toSeverity(rs.int(1)).getUid -> rs.int(2)
    }).list().apply().toMap
  }

  /**
   * Counts the same active alerts as countActiveAlerts, grouped by device and then by severity. An
   * empty input returns an empty map without querying, and devices with no active alerts are
   * absent from the result.
   */
  override def findAlertsStatistics(devicesIds: Seq[String])(implicit session: DBSession = AutoSession): Map[String, Map[String,
    Int]] = {

    if (devicesIds.isEmpty) return Map()

    val uids: Seq[UUID] = devicesIds.map(UUID.fromString(_))

    val result: List[(String, String, Int)] =
      sql"""SELECT ${a.field("deviceId")}, ${a.field("severity")}, count(1) FROM ${AlertEntity as a}
          WHERE ${a.field("deviceId")} IN ($uids) AND ${a.field("earlySymptom")} = 'false' AND ${a.field("acked")} = 'false' AND ${a.field("resolved")} = 'false' GROUP BY ${a.field("deviceId")}, ${a.field("severity")}"""
        .map(rs => (rs.string(1), AlertSeverity.toSeverity(rs.int(2)).getUid, rs.int(3))).list().apply()
    // For example, rows (d1, s1, 3), (d1, s2, 1) and (d2, s1, 2) become Map(d1 -> Map(s1 -> 3, s2
    // -> 1), d2 -> Map(s1 -> 2)).
    toAlertStatistics(result)
  }

  override def findAll()(implicit session: DBSession = AutoSession): List[AlertModel] = {
    selectPartialAlerts()
  }

  /**
   * Asks PostgreSQL to parse the query with the public.english text search configuration and
   * returns the normalized tsquery text. A bad query makes the database raise an error, and an
   * absent row throws.
   */
  private def testRunSearchQuery(query: String)(implicit session: DBSession = AutoSession): String = {
    sql"select to_tsquery('public.english', $query);".map(_.string(1)).single().apply()
      .getOrElse(throw new RuntimeException("Unexpected result - tsquery must have a value!"))
  }

  /**
   * Filters the alert_search materialized view with the @@ match operator, inner-joins the hits to
   * alerts, then left-joins blocks. Results reflect the view as of its last refresh by
   * reIndexAlerts, so alerts created since then are not found.
   */
  private def executeTextSearch(tsQuery: String)(implicit session: DBSession = AutoSession): List[AlertModel] = {
    val innerJoin = sqls"""
                       INNER JOIN (
                        select *
                        from alert_search
                        WHERE alert_tsv @@ ${tsQuery}::tsquery
                       ) as tsv on ${a.field("id")} = tsv.alert_id"""
    // ts_rank scores how well each row's alert_tsv matches the query, and the inner select is
    // ordered by it, best first.
    val rank = sqls"ts_rank(tsv.alert_tsv, ${tsQuery}::tsquery)"

    val baseSelect = select(a.result.*).from(AlertEntity as a)
    val extendedSelect = baseSelect.append(innerJoin)
    val selectWithOrder = extendedSelect.orderBy(rank.desc)
    val outerSelect = select(sq.result.*, ab.result.*)
      .from(selectWithOrder as sq)
      .leftJoin(AlertBlockEntity as ab)
      .on(sq(a).field("id"), ab.field("alertId"))

    val finalSql = outerSelect.orderBy(ab.field("blockPosition").asc).toSQLSyntax
    // Groups the joined rows back into one AlertModel per alert, with its blocks. Alerts without
    // blocks get an empty list through opt.
    val query = sql"$finalSql".one[AlertModel](AlertEntity(sq(a).resultName)).toMany(AlertBlockEntity.opt(ab))
    query.map { (alert, blocks) =>
      createAlertModel(alert, blocks)
    }.list().apply()
  }

  /**
   * Upserts one block keyed by the constraint on alert id and header, so saving a block with an
   * existing header replaces its type, content and position. For an items block it then upserts
   * the items and recomputes the alert's flags, all in one transaction.
   */
  override def saveAlertBlock(alertId: String, block: AlertBlock,metrics: Map[MetricTags,Seq[BaseDataPoints]])(implicit
                                                                                                     session: DBSession =
                                                                                                     AutoSession) = {
    withinTx { implicit session =>
      val userUid = UUID.fromString(alertId)
      val name = block.blockType.name
      val header = block.header
      val content = getContentAsJson(block)
      val position = block.position

      sql"""insert into alert_block (alert_id, block_type, header, content, block_position) values ($userUid, $name, $header, $content, $position)
          on conflict on  constraint alert_block_alert_id_header_pk
          do update set block_type = $name, content = $content,block_position = $position""".update().apply()
      // Only an items block carries rows in alert_item; the other block types are stored as JSON
      // content alone.
      block match {
        case itemsBlock: ItemsAlertBlock =>
          saveAlertItem(alertId, itemsBlock,metrics)

        case _ =>
      }

    }
  }

  /**
   * The order matters: the items are upserted first, so the bool_and recomputation of the alert's
   * acked and resolved flags sees their new values.
   */
  private def saveAlertItem(alertUid: String, itemsBlock: ItemsAlertBlock,metrics: Map[MetricTags,Seq[BaseDataPoints]])(implicit session: DBSession): Unit = {
    val alertId = UUID.fromString(alertUid)
    insertItems(alertId, itemsBlock.items,metrics)
    updateAlertAckStatus(alertId)
    updateAlertResolvedStatus(alertId)
  }

  /**
   * Returns how many alert rows changed, not item rows. The second update copies the same acked
   * flag to every item of those alerts, so the flags of alert and items stay in line.
   */
  override def setAcknowledgedForAlerts(ids: Seq[String], acked: Boolean)(implicit session: DBSession = AutoSession): Int =
    withinTx { implicit session =>
      val a = AlertEntity.column
      val updatedCount = withSQL {
        update(AlertEntity)
          .set(
            a.field("acked") -> acked)
          .where
          .in(a.field("id"), ids.map(UUID.fromString(_)))
      }.executeUpdate().apply()

      val ai = AlertItemEntity.column
      // A separate alias, so the subquery that picks alert ids does not clash with the outer
      // UPDATE on alert_item.
      val aa = AlertEntity.syntax("aa")

      withSQL {
        update(AlertItemEntity)
          .set(
            ai.field("acked") -> acked)
          .where
          .in(ai.field("alertId"), select(aa.result.field("id")).from(AlertEntity as aa)
            .where.in(a.field("id"), ids.map(UUID.fromString(_))))
      }.executeUpdate().apply()

      updatedCount
    }

  /**
   * Sets the flag on the alert and overwrites it on every item of the alert, and bumps updatedAt
   * to the current server time; setAcknowledgedForAlerts leaves updatedAt alone.
   */
  override def setAlertAckStatus(alertId: String, isAcked: Boolean)(implicit session: DBSession = AutoSession): Unit =
    withinTx { implicit session =>
      val alertUid = UUID.fromString(alertId)
      val now = DateTime.now
      val a = AlertEntity.column

      withSQL {
        update(AlertEntity)
          .set(
            a.field("acked") -> isAcked,
            a.field("updatedAt") -> now)
          .where
          .eq(a.field("id"), alertUid)
      }.executeUpdate().apply()

      val ai = AlertItemEntity.column

      withSQL {
        update(AlertItemEntity)
          .set(
            ai.field("acked") -> isAcked)
          .where
          .eq(ai.field("alertId"), alertUid)
      }.executeUpdate().apply()
    }

  /**
   * Updates only the items whose itemKey is in the list, and runs in the caller's session without
   * withinTx. The alert's own acked flag is left as is here. Returns the alert re-read in full, or
   * None if the alert is gone.
   */
  override def setAlertItemsAckStatus(alertId: String, alertItemIds: Seq[String], acked: Boolean)
                                     (implicit session: DBSession = AutoSession): Option[AlertModel] = {
    val alertUid = UUID.fromString(alertId)
    val ai = AlertItemEntity.column

    withSQL {
      update(AlertItemEntity)
        .set(
          ai.field("acked") -> acked)
        .where
        .eq(ai.field("alertId"), alertUid)
        .and.in(ai.field("itemKey"), alertItemIds)
    }.executeUpdate().apply()

    findByAlertUuid(alertId)
  }

  /**
   * evaluationTime is epoch milliseconds and becomes the alert's updatedAt. The resolved flag is
   * written to the alert and to every one of its items.
   */
  override def setAlertResolutionStatus(alertId: String, evaluationTime: Long, isResolved: Boolean)
                                       (implicit session: DBSession = AutoSession): Unit =
    withinTx { implicit session =>
      val alertUid = UUID.fromString(alertId)
      val a = AlertEntity.column
      withSQL {
        update(AlertEntity)
          .set(
            a.field("resolved") -> isResolved,
            a.field("updatedAt") -> new DateTime(evaluationTime))
          .where
          .eq(a.field("id"), alertUid)
      }.executeUpdate().apply()

      val ai = AlertItemEntity.column
      withSQL {
        update(AlertItemEntity)
          .set(
            ai.field("resolved") -> isResolved)
          .where
          .eq(ai.field("alertId"), alertUid)
      }.executeUpdate().apply()
    }

  /**
   * Changes only revalidatedAt, and leaves updatedAt alone.
   */
  override def revalidateAlert(alertId: String, timestamp: DateTime)
                                       (implicit session: DBSession = AutoSession): Unit = {
    val alertUid = UUID.fromString(alertId)
    val a = AlertEntity.column
    withSQL {
      update(AlertEntity)
        .set(
          a.field("revalidatedAt") -> timestamp)
        .where
        .eq(a.field("id"), alertUid)
    }.executeUpdate().apply()
  }

  /**
   * With autoResolveAlert true, the alert's resolved flag is recomputed from all its items. For
   * example, if two of three items are resolved and the third is now set resolved, bool_and gives
   * true and the alert becomes resolved; setting any item unresolved makes it false.
   */
  override def setAlertItemResolutionStatus(alertId: String, itemId: String, isResolved: Boolean,
                                            autoResolveAlert: Boolean = true)
                                           (implicit session: DBSession = AutoSession): Unit = {
    withinTx { implicit session =>
      val alertUid = UUID.fromString(alertId)
      val ai = AlertItemEntity.column
      withSQL {
        update(AlertItemEntity)
          .set(
            ai.field("resolved") -> isResolved)
          .where
          .eq(ai.field("alertId"), alertUid)
          .and.eq(ai.field("itemKey"), itemId)
      }.executeUpdate().apply()

      if (autoResolveAlert) {
        updateAlertResolvedStatus(alertUid)
      }
    }
  }

  /**
   * Sets the cooldown of one item and the alert's updatedAt together. The two timestamps are
   * separate parameters, so clearing can pass a null cooldown with a real updatedAt.
   */
  private def setAlertItemCooldownAndUpdatedAt(alertId: String, itemId: String, cooldown: DateTime, updatedAt: DateTime)
                                              (implicit session: DBSession = AutoSession): Unit = {
    withinTx { implicit session =>
      val alertUid = UUID.fromString(alertId)

      val ai = AlertItemEntity.column
      withSQL {
        update(AlertItemEntity)
          .set(
            ai.field("cooldownAt") -> cooldown)
          .where
          .eq(ai.field("alertId"), alertUid)
          .and.eq(ai.field("itemKey"), itemId)
      }.executeUpdate().apply()

      setAlertUpdated(alertId, updatedAt)
    }
  }

  /**
   * The same timestamp serves as the cooldown time and as the alert's updatedAt.
   */
  override def setAlertItemCooldownTime(alertId: String, itemId: String, timestamp: DateTime)
                                       (implicit session: DBSession = AutoSession): Unit =
    withinTx { implicit session =>
      setAlertItemCooldownAndUpdatedAt(alertId, itemId, timestamp, timestamp)
    }

  /**
   * Passing null writes SQL NULL to the item's cooldownAt while still bumping the alert's
   * updatedAt.
   */
  override def clearAlertItemCooldownTime(alertId: String, itemId: String, timestamp: DateTime)
                                         (implicit session: DBSession = AutoSession): Unit =
    withinTx { implicit session =>
      setAlertItemCooldownAndUpdatedAt(alertId, itemId, null, timestamp)
    }

  /**
   * The position is computed in SQL as the alert's highest note position plus one, and coalesce
   * makes the first note 0. With notes at positions 0, 1 and 2 the new note gets 3. The note is
   * then read back by its id in the same transaction.
   */
  override def appendNote(alertId: String, note: AlertNote)(implicit session: DBSession = AutoSession): Option[AlertNote] = {
    withinTx { implicit session =>
      val alertUuid = UUID.fromString(alertId)
      val uuid = UUID.fromString(note.id)
      val noteTimestamp = new DateTime(note.timestamp)
      val userId = note.userId.orNull

      sql"""INSERT INTO alert_note (alert_id, text, timestamp, user_id, id, position)
           SELECT $alertUuid, ${note.text}, $noteTimestamp, $userId, $uuid, coalesce(max(position), -1) + 1 FROM alert_note WHERE alert_id = $alertUuid"""
        .update.apply()
      findAlertNote(uuid)
    }
  }

  /**
   * alertNote.get throws NoSuchElementException when the event carries no note.
   */
  override def appendNoteByAlertEvent(alertId: String, alertEvent: AlertEvent)(implicit session: DBSession = AutoSession): Option[AlertNote] = {
    appendNote(alertId, alertEvent.alertNote.get)
  }

  /**
   * Deletes only the alert row; this statement touches no other table.
   */
  override def delete(alertId: String)(implicit session: DBSession = AutoSession): Unit = {
    val alertUid = UUID.fromString(alertId)

    withSQL {
      QueryDSL.delete.from(AlertEntity as a).where.eq(a.field("id"), alertUid)
    }.execute().apply()
  }

  /**
   * Has no default session, so it runs in the caller's session; setAlertItemCooldownAndUpdatedAt
   * uses it inside its transaction.
   */
  override def setAlertUpdated(alertId: String, timestamp: DateTime)(implicit session: DBSession): Unit = {
    val alertUid = UUID.fromString(alertId)
    val a = AlertEntity.column
    withSQL {
      update(AlertEntity)
        .set(
          a.field("updatedAt") -> timestamp
        )
        .where
        .eq(a.field("id"), alertUid)
    }.executeUpdate().apply()
  }

  /**
   * Returns raw notes up to limit, in the order of their position. Unlike createAlertModel it does
   * not trim them with collectAlertNotes.
   */
  override def findAlertNotesByAlertId(alertId: String, descending: Boolean, limit: Int)
                                      (implicit session: DBSession): List[AlertNote] = {
    fetchAlertNotes(alertId, descending, limit).map(toAlertNote)
  }

  /**
   * Finds alerts of one rule on the given devices that are neither resolved nor acked, each with
   * its items. The left join gives alerts without items an empty item sequence.
   */
  override def findByRuleNameAndDevice(ruleName: String, deviceIds: Set[String])
                                      (implicit session: DBSession = AutoSession): Map[AlertEntity,
    Seq[AlertItemEntity]] = {
    val list = withSQL(select.from(AlertEntity as a)
      .leftJoin(AlertItemEntity as ai)
      .on(a.field("id"), ai.field("alertId"))
      .where
      .eq(a.field("ruleUniqueId"), ruleName)
      .and
      .eq(a.field("resolved"), false)
      .and
      .eq(a.field("acked"), false)
      .and
      .in(a.field("deviceId"), deviceIds.map(UUID.fromString(_)).toSeq)).one(AlertEntity(a))
      .toMany(AlertItemEntity.opt(ai))
      .map { (issue, items) => Map(issue -> items) }.list().apply()

    // Merge into one map of each AlertEntity with all its alert items
    list.foldLeft(Map[AlertEntity, Seq[AlertItemEntity]]()) { (acc, i) => acc ++ i }
  }

  /**
   * Alert-level counterpart of setAlertItemCooldownAndUpdatedAt: it writes the cooldown and
   * updatedAt of the alert in one UPDATE.
   */
  private def setCooldownAndUpdatedAt(alertId: String, coolDown: DateTime, updatedAt: DateTime)
                                     (implicit session: DBSession): Unit = {
    val alertUid = UUID.fromString(alertId)
    val a = AlertEntity.column
    withSQL {
      update(AlertEntity)
        .set(
          a.field("cooldownAt") -> coolDown,
          a.field("updatedAt") -> updatedAt)
        .where
        .eq(a.field("id"), alertUid)
    }.executeUpdate().apply()
  }

  override def setAlertCooldownTime(alertId: String, timestamp: DateTime)(implicit session: DBSession): Unit = {
    setCooldownAndUpdatedAt(alertId, timestamp, timestamp)
  }

  /**
   * A null cooldown is written as SQL NULL, while updatedAt still moves to the timestamp.
   */
  override def clearAlertCooldownTime(alertId: String, timestamp: DateTime)(implicit session: DBSession): Unit = {
    setCooldownAndUpdatedAt(alertId, null, timestamp)
  }

  /**
   * Stores the numeric priority of the severity, the same encoding as create. updatedAt is left
   * unchanged.
   */
  override def setSeverity(alertId: String, alertSeverity: AlertSeverity)(implicit session: DBSession = AutoSession): Unit = {
    val alertUid = UUID.fromString(alertId)
    val a = AlertEntity.column
    withSQL {
      update(AlertEntity)
        .set(
          a.field("severity") -> alertSeverity.getPriority)
        .where.eq(a.field("id"), alertUid)
    }.executeUpdate().apply()
  }

  /**
   * A plain REFRESH MATERIALIZED VIEW rebuilds alert_search while the refresh blocks reads of the
   * view, and the call returns only when it is done. AlertIndexTask calls it with the default
   * AutoSession.
   */
  def reIndexAlerts()(implicit session: DBSession = AutoSession): Unit = {
    logger.info("start - REFRESH MATERIALIZED VIEW alert_search")
    sql"REFRESH MATERIALIZED VIEW alert_search".execute().apply()
    logger.info("end - REFRESH MATERIALIZED VIEW alert_search")
  }

  /**
   * Runs in the caller's session without a transaction. Every tag set in the evidence must be a
   * key in metrics, or insertAlertEvidence throws.
   */
  override def addEvidence(alertId: String, evidence: AlertEvidence,metrics: Map[MetricTags,Seq[BaseDataPoints]])
                          (implicit session: DBSession = AutoSession): Unit = {
    insertAlertEvidence(UUID.fromString(alertId), evidence,metrics)
  }

  /**
   * Stores the user id string as given, without parsing it.
   */
  override def setAssignedUserId(alertId: String, userId: String)(implicit session: DBSession = AutoSession): Unit = {
    val alertUid = UUID.fromString(alertId)
    val a = AlertEntity.column
    withSQL {
      update(AlertEntity)
        .set(
          a.field("assignedUserId") -> userId)
        .where.eq(a.field("id"), alertUid)
    }.executeUpdate().apply()
  }

  /**
   * Returns 0 if the query returns no row.
   */
  override def countAlertNotes(alertId: String)(implicit session: DBSession = AutoSession): Int = {
    val alertUuid = UUID.fromString(alertId)
    sql"SELECT COUNT(id) from alert_note where alert_id=$alertUuid".map(_.int(1)).single().apply().getOrElse(0)
  }

  /**
   * An unknown alert id yields false, the same as an unresolved alert.
   */
  override def isResolved(alertId: String)(implicit session: DBSession = AutoSession): Boolean = {
    val alertUuid = UUID.fromString(alertId)
    sql"SELECT resolved from alert where id=$alertUuid".map(_.boolean(1)).single().apply().getOrElse(false)
  }

  /**
   * The timestamp is epoch milliseconds and the comparison is inclusive, so a note stamped exactly
   * at that time is deleted too.
   */
  override def deleteAlertNotesOlderThanTimestamp(alertId: String, timestamp: Long)(implicit session: DBSession = AutoSession): Unit = {
    val alertUuid = UUID.fromString(alertId)
    val datetime = new DateTime(timestamp)
    sql"DELETE from alert_note where alert_id=$alertUuid AND timestamp <= $datetime".executeUpdate().apply()
  }

  override def setEarlySymptom(alertId: String, earlySymptom: Boolean)(implicit session: DBSession = AutoSession): Unit = {
    val a = AlertEntity.column
    withSQL {
      update(AlertEntity)
        .set(
          a.field("earlySymptom") -> earlySymptom)
        .where.eq(a.field("id"), UUID.fromString(alertId))
    }.executeUpdate().apply()
  }

  /**
   * Returns full evidence rows, including the metrics payload, unlike the minimal read used when a
   * full alert is built.
   */
  override def getAlertEvidence(uuid: UUID)(implicit session: DBSession = AutoSession): List[AlertEvidenceEntity] = {
    withSQL {
      select(aev.result.*)
        .from(AlertEvidenceEntity as aev)
        .where.eq(aev.field("alertId"), uuid)
    }.map(AlertEvidenceEntity(aev)).list().apply()
  }

  /**
   * Collects the evidence of every item of the alert. The WHERE on the item's alertId drops
   * evidence rows that have no matching item, so the left join acts like an inner join.
   */
  override def getAlertItemEvidence(uuid: UUID)(implicit session: DBSession = AutoSession): List[AlertItemEvidenceEntity] = {
    withSQL {
      select(aiev.result.*)
        .from(AlertItemEvidenceEntity as aiev)
        .leftJoin(AlertItemEntity as ai).on(aiev.field("itemId"), ai.field("id"))
        .where.eq(ai.field("alertId"), uuid)
    }.map(AlertItemEvidenceEntity(aiev)).list().apply()
  }

  /**
    * According to business logic, alert is acked only if all its items are acked.
    */
  private def updateAlertAckStatus(alertUid: UUID)(implicit session: DBSession = AutoSession): Unit = {
    // bool_and is true only when every item is acked. If the alert has no items, PostgreSQL's
    // bool_and returns NULL and that NULL is written to the alert.
    sql"UPDATE alert SET acked = (SELECT bool_and(acked) FROM alert_item WHERE alert_item.alert_id = $alertUid) WHERE id = $alertUid"
      .executeUpdate().apply()
  }

  /**
    * According to business logic, alert state is resolved only if all its items are resolved.
    */
  private def updateAlertResolvedStatus(alertUid: UUID)(implicit session: DBSession = AutoSession): Unit = {
    // If the alert has no items, bool_and yields NULL and that value is written to resolved.
    sql"UPDATE alert SET resolved = (SELECT bool_and(resolved) FROM alert_item WHERE alert_item.alert_id = $alertUid) WHERE id = $alertUid"
      .executeUpdate().apply()
  }

  /**
    * Validate that the alert items are aligned with the entire alert status (acked, resolved)
    */
  private def validateAlertItemsStatus(alert: AlertModel, alertItems: Seq[AlertItem]): Unit = {
    // An empty item list skips both checks. Otherwise a mismatch in either direction throws: an
    // alert marked acked with one unacked item, or an alert not acked whose items are all acked.
    if (alertItems.nonEmpty) {
      if (alertItems.forall(i => i.getIsAcked) != alert.isAcked) {
        throw new RuntimeException("Some Items are non-'Acked' however Alert is 'Acked' !")
      }

      if (alertItems.forall(i => i.getIsResolved) != alert.isResolved) {
        throw new RuntimeException("Some Items are non-'Resolved' however Alert is 'Resolved' !")
      }
    }
  }

  /**
   * The default paging order over the wrapped subquery: severity ascending, then the most recently
   * updated first.
   */
  private def partialAlertsDefaultLimitOrdering(sql: ConditionSQLBuilder[AlertEntity]) = {
    sql
      .orderBy(sq2(a).field("severity").asc, sq2(a).field("updatedAt").desc)
  }

  /**
    * Selects Alerts as a list of [[AlertModel]] with their ALERT_BLOCK and AGGREGATED_ISSUES rows.
    *
    * The [[limitOrder]] orders the sub-query joined with DEVICE and LABEL_TO_DEVICE before limit and offset.
    * The [[resultOrder]] orders the final result after joining with ALERT_BLOCK and AGGREGATED_ISSUES.
    *
    * ALERT_ITEM, ALERT_ITEM_EVIDENCE, ALERT_NOTE and ALERT_EVIDENCE are not included.
    */
  private def selectPartialAlerts(condition: SelectSQLBuilder[AlertEntity] => ConditionSQLBuilder[AlertEntity] = b => defaultAlertCondition(b),
                          limitOrder: ConditionSQLBuilder[AlertEntity] => PagingSQLBuilder[AlertEntity]
                          = sql => partialAlertsDefaultLimitOrdering(sql),
                          resultOrder: SelectSQLBuilder[AlertEntity] => PagingSQLBuilder[AlertEntity] = sql =>
                            defaultAlertOrdering(sql),
                          limit: Option[Int] = None,
                          offset: Option[Int] = None
                         )(implicit session: DBSession = AutoSession): List[AlertModel] = {

    // The distinct alert select with joins to labels and devices, so conditions can filter on
    // device and label columns.
    val baseSelect = createBaseAlertSelect

    val selectWithCondition = condition(baseSelect)

    // Wraps the filtered distinct select as subquery s2, so ordering, limit and offset count
    // distinct alerts rather than joined rows. where(1=1) gives the ConditionSQLBuilder type that
    // limitOrder expects.
    val selectWithConditionWrapper = select[AlertEntity](sqls" * ").from(selectWithCondition as sq2).where(sqls"1=1")

    val selectWithOrder = limitOrder(selectWithConditionWrapper)

    // The limit and offset are applied inside, before blocks are joined. A page of 10 therefore
    // means 10 alerts, however many blocks each has.
    val selectWithLimit = limit match {
      case Some(l) => selectWithOrder.limit(l)
      case None => selectWithOrder
    }

    val finalSelect = offset match {
      case Some(o) => selectWithLimit.offset(o)
      case None => selectWithLimit
    }

    // Each alert row is repeated once for every combination of block and aggregated issue, and the
    // toManies grouping below folds these back.
    val outerSelect = select[AlertEntity](sq.result.*, ab.result.*, aia.result.*)
      .from(finalSelect as sq)
      .leftJoin(AlertBlockEntity as ab)
      .on(sq(a).field("id"), ab.field("alertId"))
      .leftJoin(AggregatedIssueAlertEntity as aia)
      .on(sq(a).field("id"), aia.field("alertId"))

    val finalSql = resultOrder(outerSelect).toSQLSyntax
    // Groups rows by alert and collects the blocks and aggregated issues separately. The opt
    // extractors turn null left-join columns into absent entries.
    val query = sql"$finalSql".one[AlertModel](AlertEntity(sq(a).resultName)).toManies(AlertBlockEntity.opt(ab), AggregatedIssueAlertEntity.opt(aia))

    query.map { (alert, blocks, aggregatedIssues) =>
      createAlertModel(alert, blocks, aggregatedIssues = aggregatedIssues)
    }.list().apply()
  }

  /**
   * Selects at most one alert body with the condition and order, then loads its related data with
   * separate queries. With the default ordering, the newest by createdAt wins.
   */
  private def selectFullAlert(condition: SelectSQLBuilder[AlertEntity] => ConditionSQLBuilder[AlertEntity] = b =>
    defaultAlertCondition(b),
                              limitOrder: ConditionSQLBuilder[AlertEntity] => PagingSQLBuilder[AlertEntity] = sql =>
                                defaultAlertLimitOrdering(sql))
                             (implicit session: DBSession = AutoSession): Option[AlertModel] = {

    val queryLimit = 1

    val base = createBaseAlertSelect

    val selectWithCondition = condition(base)

    val selectWithOrder = limitOrder(selectWithCondition).limit(queryLimit)

    val finalSelect = selectWithOrder.toSQLSyntax
    // The rows come straight from the base select, so they are mapped through alias a, with no
    // subquery wrapper.
    val alertBody = sql"$finalSelect".map(AlertEntity(a))
      .single()
      .apply()

    queryFullAlertData(alertBody)
  }

  /**
   * DISTINCT is needed because an alert's device can have several labels, and the label join
   * repeats the alert row once for each.
   */
  private def createBaseAlertSelect: SelectSQLBuilder[AlertEntity] = {
    select(sqls.distinct(a.result.*))
      .from(AlertEntity as a)
      .leftJoin(LabelToDeviceEntity as ltd).on(ltd.field("deviceId"), a.field("deviceId"))
      .leftJoin(DeviceEntity as d).on(d.field("id"), a.field("deviceId"))
  }

  /**
    * Retrieve the full alert data, or None if the given [[alertBody]] is absent.
    */
  private def queryFullAlertData(alertBody: Option[AlertEntity])(implicit session: DBSession = AutoSession) = {
    // Runs five more queries for the alert: blocks, minimal evidence, items with evidence, notes
    // and aggregated issues. All share the session passed in.
    alertBody.map(alert => {

      val uid = UUID.fromString(alert.id)
      val blocks: List[AlertBlockEntity] = createAlertBlocks(uid)
      val evidences: List[AlertEvidenceEntity] = createMinimalAlertEvidences(uid)
      val items = fetchAlertItems(uid)
      // The default arguments give the notes newest first by position, capped at FETCH_SIZE_LIMIT;
      // collectAlertNotes trims them further.
      val notes = fetchAlertNotes(alert.id) // Get latest
      val aggregatedIssues = fetchAggregatedIssues(uid)
      createAlertModel(alert, blocks, notes, items, evidences, aggregatedIssues)
    })
  }

  /**
   * Ordered by block position, so the model keeps the order in which the blocks were stored.
   */
  private def createAlertBlocks(uid: UUID)(implicit session: DBSession = AutoSession): List[AlertBlockEntity] = {
    withSQL {
      select(ab.result.*)
        .from(AlertBlockEntity as ab)
        .where
        .eq(ab.field("alertId"), uid)
        .orderBy(ab.field("blockPosition").asc)
    }.map(AlertBlockEntity(ab)).list().apply()
  }

  /**
   * Reads only id, alertId, tags and metricsType, which is enough to build an AlertEvidence, and
   * skips the metrics payload columns.
   */
  private def createMinimalAlertEvidences(uid: UUID)(implicit session: DBSession = AutoSession): List[AlertEvidenceEntity] = {
    withSQL {
      select(
        aev.result.field("id"),
        aev.result.field("alertId"),
        aev.result.field("tags"),
        aev.result.field("metricsType")
      )
        .from(AlertEvidenceEntity as aev)
        .where.eq(aev.field("alertId"), uid)
    }.map(AlertEvidenceEntity.applyMinimal(aev)).list().apply()
  }

  private def fetchAggregatedIssues(uid: UUID)(implicit session: DBSession = AutoSession): List[AggregatedIssueAlertEntity] = {
    withSQL {
      select(aia.result.*)
        .from(AggregatedIssueAlertEntity as aia)
        .where.eq(aia.field("alertId"), uid)
    }.map(AggregatedIssueAlertEntity(aia)).list().apply()
  }

  /**
   * Left-joins minimal evidence to each item, orders by header, and attaches the grouped evidence
   * to each item with copy. Items without evidence get an empty list.
   */
  private def fetchAlertItems(uid: UUID)(implicit session: DBSession = AutoSession): List[AlertItemEntity] = {
    withSQL {
      select(aiev.result.field("id"),
        aiev.result.field("itemId"),
        aiev.result.field("tags"),
        aiev.result.field("metricsType"),
        ai.result.*)
        .from(AlertItemEntity as ai)
          .leftJoin(AlertItemEvidenceEntity as aiev).on(ai.field("id"), aiev.field("itemId"))
        .where.eq(ai.field("alertId"), uid)
        .orderBy(ai.field("header").asc)
    }.one(AlertItemEntity(ai))
      .toMany(AlertItemEvidenceEntity.optMinimal(aiev))
      .map { (item, evidences) => item.copy(evidences = evidences) }
      .list().apply()
  }

  /**
   * descending picks whether the lowest or the highest positions come first; limit then keeps that
   * many from the chosen end.
   */
  private def fetchAlertNotes(alertId: String, descending: Boolean = true, limit: Int =
  FETCH_SIZE_LIMIT)(implicit session: DBSession = AutoSession): List[AlertNoteEntity] = {
    val alertUid = UUID.fromString(alertId)

    if(descending) {
      withSQL {
        select(an.result.*).from(AlertNoteEntity as an).where.eq(an.field("alertId"),
          alertUid).orderBy(an.field("position").desc).limit(limit)
      }.map(AlertNoteEntity(an)).list().apply()
    }
    else {
      withSQL {
        select(an.result.*).from(AlertNoteEntity as an).where.eq(an.field("alertId"),
          alertUid).orderBy(an.field("position").asc).limit(limit)
      }.map(AlertNoteEntity(an)).list().apply()
    }
  }

  /**
   * Reads one note by its own UUID, and returns None if it is absent.
   */
  private def findAlertNote(uid: UUID)(implicit session: DBSession = AutoSession): Option[AlertNote] = {
    withSQL {
      select(an.result.*)
        .from(AlertNoteEntity as an)
        .where.eq(an.field("id"), uid)
    }.map(AlertNoteEntity(an)).single().apply().map(toAlertNote)
  }

  /**
   * The outer ordering over the joined rows: latest update first, then severity, with blocks kept
   * in position order within each alert.
   */
  private def defaultAlertOrdering(sql: SelectSQLBuilder[AlertEntity]) = {
    sql
      .orderBy(sq(a).field("updatedAt").desc, sq(a).field("severity").asc, ab.field("blockPosition").asc)
  }

  /**
   * Used by selectFullAlert on the unwrapped select, so it names columns through a, not sq.
   */
  private def defaultAlertLimitOrdering(sql: ConditionSQLBuilder[AlertEntity]) = {
    sql
      .orderBy(a.field("createdAt").desc, a.field("severity").asc)
  }

  /**
   * A no-op filter, so callers can always chain a condition builder even when they have no filter.
   */
  private def defaultAlertCondition(sql: SelectSQLBuilder[AlertEntity]) = sql.where(sqls"1=1")

  /**
   * A null sort falls back to the default paging order. Otherwise the filterName of the sort field
   * is inserted as a raw column name on the s2 wrapper, ascending or descending.
   */
  private def conditionSortBy(sort: AlertSort): ConditionSQLBuilder[AlertEntity] => PagingSQLBuilder[AlertEntity] = {
    if(sort == null) {
      return sql => partialAlertsDefaultLimitOrdering(sql)
    }
    sql => {
      val order = sql.orderBy(sq2(a).column(sqls.createUnsafely(sort.getSortBy.filterName)))
      if (sort.isAscending) order.asc else order.desc
    }
  }

  /**
   * The same column choice as conditionSortBy, but named through the outer s alias, so the final
   * joined rows keep the order of the page.
   */
  private def resultSortBy(sort: AlertSort): SelectSQLBuilder[AlertEntity] => PagingSQLBuilder[AlertEntity] = {
    if(sort == null) {
      return sql => defaultAlertOrdering(sql)
    }
    sql => {
      val order = sql.orderBy(sq(a).column(sqls.createUnsafely(sort.getSortBy.filterName)))
      if (sort.isAscending) order.asc else order.desc
    }
  }

  /**
   * Builds the domain model from rows. Evidence tags are split by metricsType, double into time
   * series and complex into snapshot, and toSet drops duplicate tag sets. Notes are trimmed and
   * ordered by collectAlertNotes.
   */
  private def createAlertModel(alert: AlertEntity, blocks: Seq[AlertBlockEntity] = Nil,
                       notes: Seq[AlertNoteEntity] = Nil,
                       items: Seq[AlertItemEntity] = Nil,
                       evidences: Seq[AlertEvidenceEntity] = Nil,
                       aggregatedIssues: Seq[AggregatedIssueAlertEntity] = Nil) = {

    val alertBlocks = buildAlertBlocksFromJson(blocks, items)
    val timeSeriesTags = evidences.filter(_.metricsType == MetricDataType.double).map(_.tags).toSet
    val snapshotTags = evidences.filter(_.metricsType == MetricDataType.complex).map(_.tags).toSet
    val alertNotes = collectAlertNotes(notes).map(toAlertNote)

    AlertModel(
      id = Option(alert.id),
      alertId = Option(alert.alertId),
      ruleUniqueId = alert.ruleUniqueId,
      headline = alert.headline,
      subHeadline = alert.subheadline,
      alertBlocks = alertBlocks,
      notes = alertNotes,
      alertType = alert.alertType,
      severity = AlertSeverity.toSeverity(alert.severity),
      createdAt = alert.createdAt,
      updatedAt = new DateTime(alert.updatedAt),
      revalidatedAt = new DateTime(alert.revalidatedAt),
      isResolved = alert.resolved,
      isAcked = alert.acked,
      associatedDeviceId = alert.deviceId,
      configurationSetId = alert.configurationSetId,
      evidence = new AlertEvidence(timeSeriesTags, snapshotTags),
      domain = alert.domain,
      cooldownAt = alert.cooldownAt,
      assignedUserId = alert.assignedUserId,
      earlySymptom = alert.earlySymptom,
      aggregatedIssues = if (aggregatedIssues != null && aggregatedIssues.nonEmpty) Some(aggregatedIssues.map(_.aggregatedIssueId)) else None
    )
  }

  /**
   * Above NOTES_SIZE_LIMIT it keeps the first floor(L/2) and the last ceil(L/2) notes; with L = 5
   * and 8 notes that is 2 plus 3. The result is sorted by the implicit ordering of AlertNoteEntity
   * and then reversed.
   */
  private def collectAlertNotes(notes: Seq[AlertNoteEntity]): Seq[AlertNoteEntity] = {
    ((if (notes.size > NOTES_SIZE_LIMIT)
      notes.take(math.floor(NOTES_SIZE_LIMIT.toDouble / 2).toInt) ++ notes.takeRight(math.ceil
      (NOTES_SIZE_LIMIT.toDouble / 2).toInt)
    else notes.take(NOTES_SIZE_LIMIT)).sorted).reverse
  }

  /**
   * Matches the lowercased stored type against each block's name, so a type the match does not
   * cover throws MatchError. An items block's content lists item headers, and it gets the items
   * whose header is in that list.
   */
  private def buildAlertBlocksFromJson(blocks: Seq[AlertBlockEntity], items: Seq[AlertItemEntity]): Seq[AlertBlock] = {
    blocks.map { block =>
      block.blockType.toLowerCase match {
        case TextAlertBlock.name => TextAlertBlock(block.header, block.content.parseJson.convertTo[String],
          block.blockPosition)
        case ListAlertBlock.name => ListAlertBlock(block.header, block.content.parseJson.convertTo[Seq[String]],
          block.blockPosition)
        case ItemsAlertBlock.name =>
          // For example, content ["cpu","disk"] keeps only the items with header cpu or disk, in
          // the order in which items were passed in, not the order in the list.
          val itemHeaders = block.content.parseJson.convertTo[Seq[String]]
          ItemsAlertBlock(block.header, toAlertItems(items.filter(i => itemHeaders.contains(i.header))),
            block.blockPosition)
      }
    }
  }

  /**
   * Serializes the block content to JSON for the content column: a text body as a JSON string, a
   * list as a JSON array, and an items block as the array of item names. insertItems writes those
   * same names into the header column, which is what buildAlertBlocksFromJson matches them
   * against.
   */
  def getContentAsJson(block: AlertBlock): PGobject = {
    block match {
      case TextAlertBlock(_, body, _) => stringAsJson(body.toJson.toString)
      case ListAlertBlock(_, items, _) => stringAsJson(items.toJson.toString)
      case ItemsAlertBlock(_, items, _) => stringAsJson(items.map(_.getName).toJson.toString)
    }
  }

  private def toAlertNote(entity: AlertNoteEntity): AlertNote = {
    new AlertNote(entity.text, entity.timestamp, entity.userId, entity.id, entity.position)
  }

  /**
   * Splits each item's evidence by metricsType, as createAlertModel does, and turns a missing
   * cooldown into null for AlertItem.
   */
  private def toAlertItems(itemEntities: Seq[AlertItemEntity]): Seq[AlertItem] = {
    for {ie <- itemEntities} yield {
      val timeSeriesTags = ie.evidences.filter(_.metricsType == MetricDataType.double).map(_.tags).toSet
      val snapshotTags = ie.evidences.filter(_.metricsType == MetricDataType.complex).map(_.tags).toSet
      new AlertItem(ie.itemKey, ie.header, ie.description, ie.acked, ie.resolved, ie.lastOccurrence,
        new AlertEvidence(timeSeriesTags, snapshotTags),
        ie.cooldownAt match {
          case Some(time) => time
          case None => null
        })
    }
  }

  private def toAlertStatistics(raw: List[(String, String, Int)]): Map[String, Map[String, Int]] = {
    // Drops the device id and keeps the pair of severity and count for the inner map.
    val toSeverityCount: PartialFunction[(String, String, Int), (String, Int)] = {
      case (_, severity, count) if severity != null => (severity, count) }
    raw.groupBy { case (deviceId: String, _, _) => deviceId }
      .map { case (deviceId: String, collection) => (deviceId, collection.map(toSeverityCount).toMap) }
  }

  /**
   * Upserts the items in one batch on the constraint alert_id_item_key_uq. On a conflict, header,
   * description, acked, resolved and lastOccurrence are overwritten, and cooldownAt keeps its
   * stored value. The generated or existing ids come back in the order of the batch.
   */
  private def insertItems(alertUid: UUID, alertItems: Seq[AlertItem],metrics: Map[MetricTags,Seq[BaseDataPoints]])(implicit session: DBSession) = {
    val ai = AlertItemEntity.column

    val itemBatchParams: Seq[Seq[Any]] = alertItems.map {
      // The order of the values must match the placeholders below, and getName goes into the
      // header column.
      item => Seq(alertUid, item.getId, item.getName, item.getShortDescription, item.getIsAcked, item
        .getIsResolved, item.getLastOccurrence, item.getCooldownAt)
    }
    Set(sqls"")
    val itemIds = insert.into(AlertItemEntity).namedValues(
        ai.field("alertId") -> sqls.?,
        ai.field("itemKey") -> sqls.?,
        ai.field("header") -> sqls.?,
        ai.field("description") -> sqls.?,
        ai.field("acked") -> sqls.?,
        ai.field("resolved") -> sqls.?,
        ai.field("lastOccurrence") -> sqls.?,
        ai.field("cooldownAt") -> sqls.?)
      .onConflictDoUpdate("alert_id_item_key_uq")(ai.field("header"), ai.field("description"),
        ai.field("acked"), ai.field("resolved"), ai.field("lastOccurrence"))
      .batchAndReturnGeneratedKey("id", itemBatchParams: _*).apply()

    // Items and ids are paired by position in the batch. Tag sets missing from metrics are
    // skipped, and only the first BaseDataPoints of each sequence is stored.
    val timeSeriesEvidence = for {
      (item, id) <- alertItems zip itemIds
      tags <- item.getEvidence.timeSeriesMetrics
      baseDataPoints <- metrics.get(tags)
    } yield Seq(id, mapAsJavaMap(tags), MetricDataType.double,
      stringAsJson((baseDataPoints.head.toJson.asJsObject.fields("points")).toString),baseDataPoints.head.step,baseDataPoints.head.startTimestamp)

    // The start timestamp of a snapshot is read from the ts field of the first point, which must
    // be a JObject. An empty points list or an absent first point throws.
    val snapshotEvidence = for {
      (item, id) <- alertItems zip itemIds
      tags <- item.getEvidence.snapshotMetrics
      baseDataPoints <- metrics.get(tags)
    } yield Seq(id, mapAsJavaMap(tags), MetricDataType.complex,
      stringAsJson((baseDataPoints.head.toJson.asJsObject.fields("points")).toString),baseDataPoints.head.step,
      baseDataPoints.head.points.head.get.asInstanceOf[JObject].values("ts").asInstanceOf[BigInt].toLong)

    // Skips the database when there are no rows. Rows whose evidence already exists are ignored by
    // ON CONFLICT DO NOTHING.
    def insertAlertItemEvidence(itemEvidence: Seq[Seq[Any]]) = {
      if (itemEvidence.nonEmpty) {
        val itemEvidenceColumn = AlertItemEvidenceEntity.column
        withSQL {
          insert.into(AlertItemEvidenceEntity)
            .namedValues(itemEvidenceColumn.field("itemId") -> sqls.?,
              itemEvidenceColumn.field("tags") -> sqls.?,
              itemEvidenceColumn.field("metricsType") -> sqls.?,
              itemEvidenceColumn.field("metrics") -> sqls.?,
              itemEvidenceColumn.field("step") -> sqls.?,
              itemEvidenceColumn.field("startTimestamp") -> sqls.?).onConflictDoNothing()
        }.batch(itemEvidence: _*).apply()
      }
    }

    insertAlertItemEvidence(timeSeriesEvidence)
    insertAlertItemEvidence(snapshotEvidence)
  }

  /**
   * Unlike the item evidence, metrics(tags) throws NoSuchElementException when a tag set is
   * missing, and every BaseDataPoints in the sequence becomes its own row, not just the first.
   */
  private def insertAlertEvidence(alertUid: UUID, evidence: AlertEvidence,metrics: Map[MetricTags,Seq[BaseDataPoints]])(implicit session: DBSession) = {
    val timeSeriesEvidence = evidence.timeSeriesMetrics.toSeq.flatMap {
      tags => metrics(tags).map{ points =>
        Seq(alertUid, mapAsJavaMap(tags), MetricDataType.double,
          stringAsJson((points.toJson.asJsObject.fields("points")).toString),points.step,points.startTimestamp)}
    }.toSeq

    // As for item snapshots, the start timestamp is the ts field of the first point, so an empty
    // point list throws.
    val snapshotEvidence = (evidence.snapshotMetrics.toSeq.flatMap {
      tags => metrics(tags).map{ points =>
        Seq(alertUid, mapAsJavaMap(tags), MetricDataType.complex,
          stringAsJson((points.toJson.asJsObject.fields("points")).toString),points.step,
          points.points.head.get.asInstanceOf[JObject].values("ts").asInstanceOf[BigInt].toLong)}
    }).toSeq

    def insertEvidence(issueEvidence: Seq[Seq[Any]]) = {
      if (issueEvidence.nonEmpty) {
        val evidenceColumn = AlertEvidenceEntity.column
        withSQL {
          insert.into(AlertEvidenceEntity)
            .namedValues(
              evidenceColumn.field("alertId") -> sqls.?,
              evidenceColumn.field("tags") -> sqls.?,
              evidenceColumn.field("metricsType") -> sqls.?,
              evidenceColumn.field("metrics") -> sqls.?,
              evidenceColumn.field("step") -> sqls.?,
              evidenceColumn.field("startTimestamp") -> sqls.?).onConflictDoNothing()
        }.batch(issueEvidence: _*).apply()
      }
    }

    insertEvidence(timeSeriesEvidence)
    insertEvidence(snapshotEvidence)
  }

  /**
   * Runs on the AlertReindex thread and never returns normally. An InterruptedException thrown
   * while sleeping inside the try is an Exception, so it is logged and the loop goes on.
   */
  private final class AlertIndexTask(reindexInterval: FiniteDuration) extends Runnable {
    override def run(): Unit = {
      // keeps refreshing even after a failed run
      while (true) {
        try {
          while (true) {
            reIndexAlerts()
            // Sleep follows a successful refresh. After a failure, the catch waits the same
            // interval before the outer loop refreshes again.
            Thread.sleep(reindexInterval.toMillis)
          }
        }
        catch {
          case re: Exception => {
            logger.warn("failed to rebuild index", re)
            // The flag stays set, since this thread keeps looping and retries after the interval.
            Thread.sleep(reindexInterval.toMillis)
          }
        }
      }
    }
  }
}
