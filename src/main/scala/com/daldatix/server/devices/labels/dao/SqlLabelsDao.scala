/*
 * Stores device labels in PostgreSQL through scalikejdbc. A label table holds each label's name,
 * type and device flag, and a label_devices table links label ids to device UUIDs. Every read goes
 * through selectLabels, which left-joins the two tables, folds the joined rows into one
 * LabelEntity per label with its device ids, and converts that with toLabel into a
 * UniqueDeviceLabel, UserLabel or SystemLabel. Writes insert, update or delete rows directly. A
 * unique label is created as an unnamed label row and then linked to its one device, and queries
 * share the le and ld aliases, so any condition given to selectLabels must use them.
 */
package com.daldatix.server.devices.labels.dao

import java.util.UUID

import com.daldatix.apidata.server.models._
import com.daldatix.server.common.data.DataException
import com.daldatix.server.db.PostgresqlExtensions
import com.typesafe.scalalogging.StrictLogging
import scalikejdbc._

import scala.util.control.NonFatal

/**
 * deviceIds defaults to Nil because the row extractor never reads it; selectLabels fills it from
 * the joined label_devices rows before calling toLabel.
 */
case class LabelEntity(id: Option[Long], labelName: String, deviceLabel: Boolean = false, labelType: String, deviceIds: Seq[String] = Nil) {
  @throws[DataException]
  def toLabel: Label = {
    // Throws NoSuchElementException when id is None, so toLabel only makes sense for entities read
    // back from the database.
    val id = this.id.get
    val ids = deviceIds.toSet

    // Either the flag or the DEVICE type makes a label unique. LabelType.withName throws
    // NoSuchElementException for any stored type string other than USER, DEVICE or SYSTEM.
    // Duplicate device ids collapse in the set before the count is checked.
    if (deviceLabel || (LabelType.withName(labelType) == LabelType.DEVICE)) {
      // if we have a device-label we must have exactly one device associated with it
      if (ids.isEmpty) {
        throw new DataException(s"Label '$id' is unique but has no associated device")
      } else if (ids.size > 1) {
        throw new DataException(s"Label '$id' is unique but has more than one associated device: $ids")
      } else {
        UniqueDeviceLabel(id, ids.head)
      }
    }
    else if (LabelType.withName(labelType) == LabelType.USER)
      return UserLabel(id, labelName, ids)
    else
      // Reached for the SYSTEM type, since withName has already rejected unknown strings and USER
      // and DEVICE are handled above.
      SystemLabel(id, labelName, ids)
  }
}

object LabelEntity extends SQLSyntaxSupport[LabelEntity] {
  override val tableName = "label"
  def apply(rl: SyntaxProvider[LabelEntity])(rs: WrappedResultSet): LabelEntity = apply(rl.resultName)(rs)
  /**
   * Reads only the label columns; deviceIds keeps its default.
   */
  def apply(label: ResultName[LabelEntity])(rs: WrappedResultSet): LabelEntity = new LabelEntity(
    id = rs.longOpt(label.id),
    labelName = rs.string(label.labelName),
    deviceLabel = rs.boolean(label.deviceLabel),
    labelType = rs.string(label.labelType))

  /**
   * Returns None when the id column is null, as in an outer-join row that carries no label.
   */
  def opt(m: SyntaxProvider[LabelEntity])(rs: WrappedResultSet): Option[LabelEntity] =
    rs.longOpt(m.resultName.id).map(_ => LabelEntity(m)(rs))
}
case class LabelToDeviceEntity(labelId: Long, deviceId: String)

object LabelToDeviceEntity extends SQLSyntaxSupport[LabelToDeviceEntity] {
  override val tableName = "label_devices"
  def apply(entity: SyntaxProvider[LabelToDeviceEntity])(rs: WrappedResultSet): LabelToDeviceEntity = apply(entity.resultName)(rs)

  def apply(entity: ResultName[LabelToDeviceEntity])(rs: WrappedResultSet): LabelToDeviceEntity = new LabelToDeviceEntity(labelId = rs.long(entity.labelId), deviceId = rs.string(entity.deviceId))

  /**
   * Yields None for a left-join row whose label has no device link, so toMany collects nothing and
   * the label ends up with empty deviceIds.
   */
  def opt(ld: SyntaxProvider[LabelToDeviceEntity])(rs: WrappedResultSet): Option[LabelToDeviceEntity] =
    rs.longOpt(ld.resultName.labelId).map(_ => LabelToDeviceEntity(ld)(rs))
}

class SqlLabelsDao extends LabelsDao with PostgresqlExtensions with StrictLogging {

  // 'le' stands for 'label entity'
  private val le = LabelEntity.syntax("le")
  // 'ld' stands for 'label to device'
  private val ld = LabelToDeviceEntity.syntax("ld")

  /**
   * Rejects a second unique label for the same device, then inserts a nameless label row flagged
   * as a device label and links it. If linking fails, the new row is deleted so that no device
   * label without a device is left behind, which toLabel would reject on every read. A failure of
   * that cleanup is ignored and the linking error is reported instead.
   */
  @throws[DataException]
  override def createUnique(deviceId: String)(implicit session: DBSession = AutoSession): Long = {
    getUniqueOfDevice(deviceId) match {
      case Some(existingLabel) =>
        throw new DataException(s"Can't create unique label for device '$deviceId' since it already has one (id=${existingLabel.id})")
      case None =>
    }

    val labelId: Long = withSQL {
      val en = LabelEntity.column
      insert.into(LabelEntity).namedValues(
        en.deviceLabel -> true,
        en.labelType -> LabelType.dbName(LabelType.DEVICE)
      )
    }.updateAndReturnGeneratedKey.apply()

    try {
      forcedAssociateDevice(labelId, deviceId)
      labelId
    } catch {
      case NonFatal(e) =>
        // Try to delete the label we just created
        try {
          delete(labelId)
        } catch {
          case NonFatal(_) =>
        }
        throw new DataException(s"Can't create unique label for device $deviceId", e)
    }
  }

  /**
   * Returns the generated label id. Any non-fatal insert failure is reported as a name clash, with
   * the driver exception kept as the cause.
   */
  @throws[DataException]
  override def createUserLabel(name: String)(implicit session: DBSession = AutoSession): Long = {
    try {
      withSQL {
        val en = LabelEntity.column
        insert.into(LabelEntity).namedValues(
          en.labelName -> name,
          en.deviceLabel -> false,
          en.labelType -> LabelType.dbName(LabelType.USER)
        )
      }.updateAndReturnGeneratedKey.apply()
    } catch {
      case NonFatal(e) => throw new DataException(s"Failed to create user label named '$name' since another label with this name already exists", e)
    }
  }

  /**
   * Works like createUserLabel but stores the SYSTEM type.
   */
  @throws[DataException]
  override def createSystemLabel(name: String)(implicit session: DBSession = AutoSession): Long = {
    try {
      withSQL {
        val en = LabelEntity.column
        insert.into(LabelEntity).namedValues(
          en.labelName -> name,
          en.deviceLabel -> false,
          en.labelType -> LabelType.dbName(LabelType.SYSTEM)
        )
      }.updateAndReturnGeneratedKey.apply()
    } catch {
      case NonFatal(e) => throw new DataException(s"Failed to create system label named '$name' since another label with this name already exists", e)
    }
  }

  override def get(id: Long)(implicit session: DBSession = AutoSession): Option[Label] = {
    selectLabels(_.where.eq(le.id, id)).single.apply()
  }

  override def getBulk(ids: Set[Long])(implicit session: DBSession = AutoSession): Set[Label] = {
    selectLabels(_.where.in(le.id, ids.toSeq)).list.apply().toSet
  }

  override def getAllNonUnique()(implicit session: DBSession = AutoSession): Set[NonUniqueLabel] = {
    selectLabels(_.where.eq(le.deviceLabel, false)).list.apply()
      .collect { case l: NonUniqueLabel => l }
      .toSet
  }

  /**
   * Searches every label whose device flag is off, whatever its type, and matches it by name.
   */
  override def getNonUniqueByName(name: String)(implicit session: DBSession = AutoSession): Option[NonUniqueLabel] = {
    selectLabels(_.where.eq(le.deviceLabel, false)
      .and.eq(le.labelName, name)).single.apply()
      .collect { case l: NonUniqueLabel => l }
  }

  override def getSystemByName(name: String)(implicit session: DBSession): Option[SystemLabel] = {
    selectLabels(_.where.eq(le.labelType, LabelType.dbName(LabelType.SYSTEM))
      .and.eq(le.labelName, name)).single.apply()
      .collect { case l: SystemLabel => l }
  }

  override def getUserByName(name: String)(implicit session: DBSession): Option[UserLabel] = {
    selectLabels(_.where.eq(le.labelType, LabelType.dbName(LabelType.USER))
      .and.eq(le.labelName, name)).single.apply()
      .collect { case l: UserLabel => l }
  }

  /**
   * Filters the joined rows on the device UUID. UUID.fromString throws IllegalArgumentException
   * for a malformed id.
   */
  override def getUniqueOfDevice(deviceId: String)(implicit session: DBSession = AutoSession): Option[UniqueDeviceLabel] = {
    selectLabels(_.where
      .eq(le.deviceLabel, true)
      .and.eq(ld.deviceId, UUID.fromString(deviceId))).single.apply()
      .collect { case ul: UniqueDeviceLabel => ul }
  }

  /**
   * The condition filters joined rows, so each returned label carries only the requested devices
   * among its deviceIds. Devices with no non-unique label get no entry in the map.
   */
  override def getNonUniqueOfDevices(deviceIds: Seq[String])(implicit session: DBSession = AutoSession): Map[String, List[NonUniqueLabel]] = {
    val uuids = deviceIds.map(UUID.fromString)
    val selectedLabels = selectLabels(_.where
      .eq(le.deviceLabel, false)
      .and.in(ld.deviceId, uuids)).list.apply()
      .collect { case ul: NonUniqueLabel => ul }

    convertToMap(selectedLabels)
  }

  /**
   * Example: label A with devices d1 and d2 and label B with d1 give Map(d1 -> List(A, B), d2 ->
   * List(A)). mapValues returns a view, so each inner list is rebuilt on every lookup.
   */
  def convertToMap(labels: List[NonUniqueLabel]): Map[String, List[NonUniqueLabel]] = {
    val items: List[(String, NonUniqueLabel)] = labels.flatMap(x => x.deviceIds.map(z => (z, x)))
    items.groupBy { case (m, v) => m }.mapValues(z => z.map{ case (m, v) => v })
  }

  override def getNonUniquesOfDevice(deviceId: String)(implicit session: DBSession = AutoSession): Set[NonUniqueLabel] = {
    selectLabels(_.where
      .eq(le.deviceLabel, false)
      .and.eq(ld.deviceId, UUID.fromString(deviceId))).list.apply()
      .collect { case l: NonUniqueLabel => l }
      .toSet
  }

  /**
   * The lookup first tells a missing label apart from a unique one for the error message. The
   * update's own deviceLabel guard also keeps it from touching a device label. Any failure of the
   * update is reported as a name conflict.
   */
  @throws[DataException]
  override def rename(id: Long, newName: String)(implicit session: DBSession = AutoSession): Unit = {
    get(id) match {
      case Some(_: NonUniqueLabel) =>
      case Some(_) =>
        throw new DataException(s"Failed to rename label (id=$id) to '$newName' since the label is unique")
      case None => throw new DataException(s"Failed to rename label (id=$id) to '$newName' since it doesn't exist")
    }

    try {
      withSQL {
        val en = LabelEntity.column

        update(LabelEntity)
          .set(
            en.labelName -> newName
          )
          .where
          .eq(en.id, id)
          .and.eq(en.deviceLabel, false)
      }.execute().apply()
    } catch {
      case NonFatal(e) => throw new DataException(s"Failed to rename label (id=$id) since the new name ('$newName') conflicts with another label", e)
    }
  }

  /**
   * Only an existing non-unique label may gain devices. The link itself goes through
   * forcedAssociateDevice, so re-adding an existing link does nothing.
   */
  @throws[DataException]
  override def associateDevice(labelId: Long, deviceId: String)(implicit session: DBSession = AutoSession): Unit = {
    // Validate given label existing and non-unique
    get(labelId) match {
      case Some(l) =>
        if (l.isUnique) {
          throw new DataException(s"Failed to associate device (id=$deviceId) with label (id=$labelId) since the label is unique")
        }
      case None =>
        throw new DataException(s"Failed to associate device (id=$deviceId) with label (id=$labelId) since the label doesn't exist")
    }

    // Try to associate them
    forcedAssociateDevice(labelId, deviceId)
  }

  /**
   * Returns true only when a link row was removed. The notIn subquery protects the links of device
   * labels, so calling this on a unique label returns false; deleteUniqueOfDevice removes those
   * labels instead.
   */
  override def disassociateDevice(labelId: Long, deviceId: String)(implicit session: DBSession = AutoSession): Boolean = {
    withSQL {
      QueryDSL.delete.from(LabelToDeviceEntity as ld).where
        .eq(ld.labelId, labelId)
        .and.eq(ld.deviceId, UUID.fromString(deviceId))
        // We don't disassociate unique labels, we delete them
        .and.notIn(ld.labelId, select(le.id).from(LabelEntity as le).where.eq(le.deviceLabel, true))
    }.update().apply() > 0
  }

  /**
   * Clears every link of non-device labels and leaves device labels linked to their devices.
   */
  override def disassociateAllDevices()(implicit session: DBSession = AutoSession): Unit = {
    withSQL {
      QueryDSL.delete.from(LabelToDeviceEntity as ld).where
        // We don't disassociate unique labels, we delete them
        .in(ld.labelId, select(le.id).from(LabelEntity as le).where.eq(le.deviceLabel, false))
    }.execute().apply()
  }

  override def delete(labelId: Long)(implicit session: DBSession = AutoSession): Unit = {
    withSQL {
      QueryDSL.delete.from(LabelEntity as le).where.eq(le.id, labelId)
    }.execute().apply()
  }

  /**
   * The subquery finds every label linked to the device, and the outer condition keeps only the
   * device labels among them.
   */
  override def deleteUniqueOfDevice(deviceId: String)(implicit session: DBSession = AutoSession): Unit = {
    withSQL {
      QueryDSL.delete.from(LabelEntity as le).where
        .eq(le.deviceLabel, true)
        .and.in(
          le.id,
          select(ld.labelId).from(LabelToDeviceEntity as ld)
          .where.eq(ld.deviceId, UUID.fromString(deviceId))
        )
    }.execute().apply()
  }

  /**
   * Deletes every label row whose device flag is set.
   */
  override def deleteAllUniques()(implicit session: DBSession): Unit = {
    withSQL {
      QueryDSL.delete.from(LabelEntity as le).where.eq(le.deviceLabel, true)
    }.execute().apply()
  }

  /**
   * Works like getUniqueOfDevice for several devices at once, giving one element per requested
   * device that has a unique label.
   */
  override def getUniqueOfDevices(deviceIds: Seq[String])(implicit session: DBSession = AutoSession): Seq[UniqueDeviceLabel] = {
    selectLabels(_.where
      .eq(le.deviceLabel, true)
      .and.in(ld.deviceId, deviceIds.map(UUID.fromString(_)))).list.apply()
      .collect { case l: UniqueDeviceLabel => l }
      .toSeq
  }

  /**
   * The default condition leaves the query unfiltered, which getAll relies on. one/toMany merges
   * the joined rows of each label: label 5 with link rows (5, d1) and (5, d2) becomes one entity
   * with deviceIds Seq(d1, d2). A stored device label without exactly one device makes toLabel
   * throw DataException inside the query.
   */
  private def selectLabels(condition: SelectSQLBuilder[LabelEntity] => SQLBuilder[LabelEntity] = b => b): SQL[Label, HasExtractor] = {
    val baseJoin = select
      .from[LabelEntity](LabelEntity as le)
      .leftJoin(LabelToDeviceEntity as ld).on(le.id, ld.labelId)

    val sqlWithCondition = condition(baseJoin).toSQLSyntax

    sql"$sqlWithCondition".one(rs => LabelEntity(le)(rs)).toMany(rs => LabelToDeviceEntity.opt(ld)(rs)).map {
        (label, labelToDevices) => label.copy(
          deviceIds = labelToDevices.map(_.deviceId)
        ).toLabel
    }
  }

  /**
    * Associates a label with a device without checking the label's type. Used from createUnique() and associateDevice()
    */
  private def forcedAssociateDevice(labelId: Long, deviceId: String)(implicit session: DBSession): Boolean = {
    // ON CONFLICT DO NOTHING turns a repeated link into a no-op. The returned Boolean is the JDBC
    // execute result-set flag, not whether a row was inserted. Every non-fatal error, a malformed
    // device UUID among them, is wrapped in DataException.
    try {
      val column = LabelToDeviceEntity.column
      val baseInsert = insert
        .into(LabelToDeviceEntity)
        .namedValues(
          column.labelId -> labelId,
          column.deviceId -> UUID.fromString(deviceId)
        )
      sql"${baseInsert.toSQLSyntax} ON CONFLICT DO NOTHING".execute().apply()
    } catch {
      case NonFatal(e) => throw new DataException(s"Failed to associate device (id=$deviceId) with label (id=$labelId) since the device doesn't exist", e)
    }
  }

  override def getAll()(implicit session: DBSession): Set[Label] = selectLabels().list.apply().toSet
}

/**
 * Names the three label kinds stored in the label_type column. toLabel parses them back with
 * withName, which depends on each Value's name matching the string that dbName writes.
 */
object LabelType extends Enumeration {

  type LabelType = Value
  val USER, DEVICE, SYSTEM = Value

  // Database names are mapped explicitly rather than taken from toString.
  def dbName(value: LabelType): String = value match {
    case USER => "USER"
    case DEVICE => "DEVICE"
    case SYSTEM => "SYSTEM"
  }
}
