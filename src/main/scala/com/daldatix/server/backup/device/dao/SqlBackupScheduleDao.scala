/*
 * Stores backup schedules in two SQL tables through scalikejdbc: a schedule row that keeps the
 * Schedule as JSON text, and a join table of schedule and label id pairs. create and update write
 * the schedule row first. They then turn each given device id into that device's unique labels,
 * add the explicit label ids, and sync the join table with the result. find and listAll left-join
 * the two tables, group the rows by schedule, and resolve each label id through LabelsDao into a
 * DeviceBackupConfiguration. Every method runs on the caller's implicit DBSession, so the caller
 * decides whether these steps share one transaction.
 */
package com.daldatix.server.backup.device.dao

import com.daldatix.apidata.schedule.{Schedule, SchedulePersistenceJsonProtocol}
import com.daldatix.apidata.server.models.Label
import com.daldatix.server.backup.device.DeviceBackupConfiguration
import com.daldatix.server.backup.device.dao.SqlBackupScheduleDao._
import com.daldatix.server.db.PostgresqlExtensions
import com.daldatix.server.db.PostgresqlExtensions.RichInsertSQLBuilder
import com.daldatix.server.devices.labels.dao.LabelsDao
import org.joda.time.DateTime
import scalikejdbc._
import spray.json._

class SqlBackupScheduleDao(labelDao: LabelsDao) extends BackupScheduleDao with PostgresqlExtensions with SchedulePersistenceJsonProtocol {

  /**
   * These aliases are shared by the queries and the row extractors, so the resultName column
   * aliases read back from the result set match the ones the select produced.
   */
  val scd = BackupScheduleEntity.syntax("scd")
  val sl = ScheduleLabelEntity.syntax("sl")

  /**
   * The insert sets only name, JSON schedule and enabled, so created, modified and currentVersion
   * are left to the database. The row is then re-read through find so the result carries those
   * values; the .get throws only if the new row is not visible in this session.
   */
  override def create(name: String, schedule: Schedule, deviceIds: Seq[String], labelIds: Seq[Long], enabled: Boolean)(implicit session: DBSession): DeviceBackupConfiguration = {
    val generatedId = withSQL {
      insertInto(BackupScheduleEntity)
        .namedValues(BackupScheduleEntity.column.name -> name, BackupScheduleEntity.column.schedule -> schedule.toJson(scheduleFormat), BackupScheduleEntity.column.enabled -> enabled)
    }.updateAndReturnGeneratedKey("id").apply()

    // associate the unique labels of the given devices together with the given labels
    val deviceLabels = deviceIds.flatMap(x => labelDao.getUniqueOfDevice(x).map(_.id))
    // The combined list may repeat an id, for example device label 5 plus explicit label 5, and
    // associateLabels skips any pair that conflicts with an existing row.
    associateLabels(generatedId, deviceLabels ++ labelIds)

    find(generatedId).get
  }

  /**
   * Returns true only if a schedule row matched scheduleId, but the label sync below runs either
   * way. modified is stamped from the application clock rather than the database.
   */
  override def update(scheduleId: Long, name: String, schedule: Schedule, deviceIds: Seq[String], labelIds: Seq[Long], enabled: Boolean)(implicit session: DBSession): Boolean = {
    val updated = withSQL {
      QueryDSL.update(BackupScheduleEntity)
        .set(
          BackupScheduleEntity.column.name -> name,
          BackupScheduleEntity.column.schedule -> schedule.toJson(scheduleFormat),
          BackupScheduleEntity.column.modified -> DateTime.now,
          BackupScheduleEntity.column.enabled -> enabled
        ).where
        .eq(BackupScheduleEntity.column.id, scheduleId)
    }.update().apply()

    val deviceLabels = deviceIds.flatMap(x => labelDao.getUniqueOfDevice(x).map(_.id))
    // Example: the stored labels are 1, 2 and 3, and the new ones are 2, 3 and 4. Label 1 is
    // deleted, then all three new ids are inserted, and the conflicting 2 and 3 are skipped.
    updateAssociatedLabels(scheduleId, deviceLabels ++ labelIds)

    updated > 0
  }

  /**
   * Deletes only the schedule row; this statement does not touch the join table.
   */
  override def delete(scheduleId: Long)(implicit session: DBSession): Boolean = {
    val deletedRows = withSQL {
      QueryDSL.delete.from(BackupScheduleEntity).where.eq(BackupScheduleEntity.column.id, scheduleId)
    }.update().apply()

    deletedRows > 0
  }

  /**
   * The left join yields one row per label, or a single row with null label columns when there are
   * none. ScheduleLabelEntity.opt turns that null into None, so such a schedule still comes back
   * with an empty label list.
   */
  override def find(scheduleId: Long)(implicit session: DBSession): Option[DeviceBackupConfiguration] = {
    withSQL {
      select
        .from(BackupScheduleEntity as scd)
        .leftJoin(ScheduleLabelEntity as sl)
        .on(scd.id, sl.scheduleId)
        .where
        .eq(scd.id, scheduleId)
    }.one(BackupScheduleEntity(scd))
      .toMany(ScheduleLabelEntity.opt(sl))
      .map { (schedule, labels) => toBackupSchedule(schedule, labels) }
      .single.apply()
  }

  override def listAll()(implicit session: DBSession): List[DeviceBackupConfiguration] = {
    withSQL {
      select
        .from(BackupScheduleEntity as scd)
        .leftJoin(ScheduleLabelEntity as sl)
        .on(scd.id, sl.scheduleId)
    }.one(BackupScheduleEntity(scd))
      .toMany(ScheduleLabelEntity.opt(sl))
      .map { (schedule, labels) => toBackupSchedule(schedule, labels) }
      .list.apply()
  }

  /**
   * Runs one parameterized insert per label id as a single JDBC batch, binding the schedule id and
   * label id to the two placeholders in that order.
   */
  private def associateLabels(backupScheduleId: Long, labelIds: Seq[Long])(implicit session: DBSession): Unit = {
    withSQL {
      insertInto(ScheduleLabelEntity)
        .namedValues(ScheduleLabelEntity.column.scheduleId -> sqls.?, ScheduleLabelEntity.column.labelId -> sqls.?)
        .onConflictDoNothing()
    }.batch(labelIds.map(id => Seq(backupScheduleId, id)): _*).apply()
  }

  private def updateAssociatedLabels(backupScheduleId: Long, labels: Seq[Long])(implicit session: DBSession) = {
    val currentlyAssociatedLabels = findAssociatedLabelIds(backupScheduleId)

    val labelsToRemove = currentlyAssociatedLabels.diff(labels)
    removeAssociatedLabels(backupScheduleId, labelsToRemove)
    associateLabels(backupScheduleId, labels)
  }

  /**
   * Limits the delete to this schedule, so the same label linked to other schedules stays in
   * place.
   */
  private def removeAssociatedLabels(backupScheduleId: Long, labels: Seq[Long])(implicit session: DBSession): Boolean = {
    val deletedRows = withSQL {
      QueryDSL.delete
        .from(ScheduleLabelEntity)
        .where
        .eq(ScheduleLabelEntity.column.scheduleId, backupScheduleId)
        .and.in(ScheduleLabelEntity.column.labelId, labels)
    }.update().apply()

    deletedRows > 0
  }

  /**
   * Clears every label link of the schedule and reports whether any row was removed.
   */
  private def removeAllAssociatedLabels(backupScheduleId: Long)(implicit session: DBSession): Boolean = {
    val deletedRows = withSQL {
      QueryDSL.delete
        .from(ScheduleLabelEntity)
        .where
        .eq(ScheduleLabelEntity.column.scheduleId, backupScheduleId)
    }.update().apply()

    deletedRows > 0
  }

  /**
   * Reads labelId through the sl result alias that the select emits.
   */
  private def findAssociatedLabelIds(backupScheduleId: Long)(implicit session: DBSession): List[Long] = {
    withSQL {
      select
        .from(ScheduleLabelEntity as sl)
        .where.eq(sl.scheduleId, backupScheduleId)
    }.map(rs => rs.long(sl.resultName.labelId)).list().apply()
  }

  /**
   * Ids for which labelDao.get returns None are dropped by flatten, so the list can be shorter
   * than the stored ids.
   */
  private def findAssociatedLabels(backupScheduleId: Long)(implicit session: DBSession): List[Label] = {
    val labelIds = findAssociatedLabelIds(backupScheduleId)
    labelIds.map(id => labelDao.get(id)).flatten
  }

  /**
   * Each label id costs one LabelsDao lookup, and labels it cannot find are silently left out.
   * parseJson throws if the stored schedule text is not valid JSON for scheduleFormat.
   */
  private def toBackupSchedule(scheduleEntity: BackupScheduleEntity, scheduleLabelsEntities: Seq[ScheduleLabelEntity]): DeviceBackupConfiguration = {
    val scheduleLabels = scheduleLabelsEntities.map(_.labelId).map(id => labelDao.get(id)).flatten

    DeviceBackupConfiguration(
      Some(scheduleEntity.id),
      scheduleEntity.name,
      schedule = scheduleEntity.schedule.parseJson.convertTo[Schedule](scheduleFormat),
      scheduleLabels,
      scheduleEntity.created,
      scheduleEntity.modified,
      scheduleEntity.enabled,
      scheduleEntity.currentVersion
    )
  }
}

object SqlBackupScheduleDao {

  case class BackupScheduleEntity(
    id: Long,
    name: String,
    schedule: String, // JSON text of the schedule
    created: DateTime,
    modified: DateTime,
    enabled: Boolean,
    currentVersion: Int)

  case class ScheduleLabelEntity(scheduleId: Long, labelId: Long)

  /**
   * The SyntaxProvider overload delegates to the ResultName one, so both read the same aliased
   * column names.
   */
  object BackupScheduleEntity extends SQLSyntaxSupport[BackupScheduleEntity] {
    override val tableName = "device_backup_schedule"

    def apply(entity: SyntaxProvider[BackupScheduleEntity])(rs: WrappedResultSet): BackupScheduleEntity = apply(entity.resultName)(rs)
    def apply(entity: ResultName[BackupScheduleEntity])(rs: WrappedResultSet): BackupScheduleEntity = new BackupScheduleEntity(
      id = rs.long(entity.id),
      name = rs.string(entity.name),
      schedule = rs.string(entity.schedule),
      created = rs.jodaDateTime(entity.created),
      modified = rs.jodaDateTime(entity.modified),
      enabled = rs.boolean(entity.enabled),
      currentVersion = rs.int(entity.currentVersion)
    )
  }

  object ScheduleLabelEntity extends SQLSyntaxSupport[ScheduleLabelEntity] {
    override val tableName = "device_backup_schedule_label"

    def apply(entity: SyntaxProvider[ScheduleLabelEntity])(rs: WrappedResultSet): ScheduleLabelEntity = apply(entity.resultName)(rs)
    def apply(entity: ResultName[ScheduleLabelEntity])(rs: WrappedResultSet): ScheduleLabelEntity = new ScheduleLabelEntity(
      scheduleId = rs.long(entity.scheduleId),
      labelId = rs.long(entity.labelId)
    )
    /**
     * Used for the left join: a null scheduleId means the row has no label side, giving None
     * instead of a failed long read.
     */
    def opt(entity: SyntaxProvider[ScheduleLabelEntity])(rs: WrappedResultSet): Option[ScheduleLabelEntity] =
      rs.longOpt(entity.resultName.scheduleId).map(_ => apply(entity)(rs))
  }

}
