/*
 * Stores and loads network devices in the PostgreSQL "device" table through scalikejdbc.
 * DeviceEntity turns one result row into a row object, parsing the address text into an
 * InetAddress and the hstore tags into a Scala map. SqlDevicesDao writes rows with withSQL
 * builders, and create and updateDevice read the row back by id so callers get what was stored.
 * All reads go through selectDevices, which left-joins the label link table and the label table,
 * folds the joined rows back into one device each, and resolves label ids through the injected
 * LabelsDao.
 */
package com.daldatix.server.devices.dao

import java.net.InetAddress
import java.util.UUID

import com.google.common.net.InetAddresses
import com.daldatix.apidata.device.DisableType.DisableType
import com.daldatix.apidata.device.{Device, SimpleDevice}
import com.daldatix.apidata.server.models.NonUniqueLabel
import com.daldatix.server.db.PostgresqlExtensions
import com.daldatix.server.db.PostgresqlExtensions.SQLUpdateExceptionHandler
import com.daldatix.server.devices.labels.dao.{LabelEntity, LabelToDeviceEntity, LabelsDao}
import com.daldatix.server.utils.io.NetworkUtils
import org.joda.time.DateTime
import scalikejdbc._
import scala.collection.JavaConverters._

/**
 * One row of the device table; labels defaults to Nil because the row mappers below never fill it,
 * and labels are attached later in toDevice.
 */
case class DeviceEntity(
	id: String,
	name: String,
	ipAddress: InetAddress,
	tags: Map[String, String],
	monitoringEnabled: Boolean,
	disableType: Option[DisableType],
	lastInterrogation: Option[DateTime],
	labels: Seq[LabelEntity] = Nil,
	lastSeen: Option[DateTime],
	createdAt: DateTime
)

object DeviceEntity extends SQLSyntaxSupport[DeviceEntity] {
	override val tableName: String = "device"

	def apply(deviceEntity: SyntaxProvider[DeviceEntity])(rs: WrappedResultSet): DeviceEntity = apply(deviceEntity.resultName)(rs)

	/**
	 * Reads each column through the result-name aliases, so it works inside the joined select
	 * where column names are prefixed by the "d" alias.
	 */
	def apply(deviceEntity: ResultName[DeviceEntity])(rs: WrappedResultSet): DeviceEntity =
		new DeviceEntity(
			id = rs.string(deviceEntity.field("id")),
			name = rs.string(deviceEntity.field("name")),
			ipAddress = InetAddresses.forString(rs.string(deviceEntity.field("ipAddress"))),
			// the driver may return the hstore column either as a Scala or as a Java map
			tags = rs.anyOpt(deviceEntity.field("tags")) match {
				case Some(tags) => tags match {
					// Unchecked cast: keys and values are assumed to be strings, as an hstore
					// holds only text.
					case t: Map[_, _] => t.asInstanceOf[Map[String, String]]
					// A Java map is wrapped, then copied into an immutable Scala map with toMap.
					case t: java.util.Map[_, _] => t.asScala.asInstanceOf[scala.collection.mutable.Map[String, String]].toMap
				}
				// A NULL tags column becomes an empty map, matching create, which stores empty
				// tags as NULL.
				case None => Map()
			},
			monitoringEnabled = rs.boolean(deviceEntity.field("monitoringEnabled")),
			disableType = rs.stringOpt(deviceEntity.field("disableType")),
			lastInterrogation = rs.jodaDateTimeOpt(deviceEntity.field("lastInterrogation")),
			lastSeen = rs.jodaDateTimeOpt(deviceEntity.field("lastSeen")),
			createdAt = rs.jodaDateTime(deviceEntity.field("createdAt"))
		)
}

class SqlDevicesDao(labelsDao: LabelsDao) extends DevicesDao with PostgresqlExtensions {
	// Get aliases for the tables
	val d = DeviceEntity.syntax("d")
	val l = LabelEntity.syntax
	val ld = LabelToDeviceEntity.syntax

	override def create(name: String, ipAddress: InetAddress, tags: Map[String, String], monitoringEnabled: Boolean, disableType: Option[DisableType], id: Option[String])(implicit session: DBSession = AutoSession): Option[Device] = {
		// A supplied id must be a UUID string, otherwise UUID.fromString throws
		// IllegalArgumentException before any SQL runs.
		val newId = id.map(UUID.fromString).getOrElse(UUID.randomUUID())
		val column = DeviceEntity.column

		withSQL {
			insert.into(DeviceEntity).namedValues(
				column.field("id") -> newId,
				column.field("name") -> name,
				column.field("ipAddress") -> ipAddress.getHostAddress,
				// numeric form of the address
				column.column("ipv4") -> NetworkUtils.getIpAddressAsLong(ipAddress),
				column.field("monitoringEnabled") -> monitoringEnabled,
				column.field("disableType") -> disableType.orNull,
				column.field("tags") -> { if(tags.isEmpty) null else tags.asJava }
			)
		}.update().applyWithErrorHandling()

		// Reads the row back in the same session so the result carries database-filled columns
		// such as createdAt.
		findDeviceById(newId.toString)
	}

	override def findAll()(implicit session: DBSession = AutoSession): Seq[Device] = selectDevices().list.apply

	override def findDeviceById(deviceId: String)(implicit session: DBSession = AutoSession): Option[Device] =
		// The joined rows are grouped per device before single is applied, so a device with
		// several labels still yields one result.
		selectDevices(_.where.eq(d.field("id"), UUID.fromString(deviceId))).single.apply

	override def findDevicesByIds(deviceId: String*)(implicit session: DBSession = AutoSession): Seq[Device] =
		selectDevices(_.where.in(d.field("id"), deviceId.map(UUID.fromString))).list.apply()

	override def findDeviceByName(name: String)(implicit session: DBSession = AutoSession): Option[Device] =
		selectDevices(_.where.eq(d.field("name"), name)).single.apply

	override def findDeviceByIpAddress(ipAddress: String)(implicit session: DBSession = AutoSession): Option[Device] =
		selectDevices(_.where.eq(d.field("ipAddress"), ipAddress)).single.apply

	override def findDevicesByTags(tags: Map[String, String])(implicit session: DBSession = AutoSession): Seq[Device] =
		// hstore containment: a device matches when it holds every given pair, e.g. {site -> a}
		// matches tags {site -> a, rack -> 3} but not {site -> b}; an empty map matches every
		// device.
		selectDevices(_.where(sqls"tags @> ${tags.asJava}")).list.apply

	override def findDevicesByLabels(labelIdSet: Set[Long])(implicit session: DBSession): Seq[Device] =
		// The filter applies to the joined link rows, so each returned device carries only the
		// labels whose ids are in labelIdSet, not all of its labels.
		selectDevices(_.where.in(ld.field("labelId"), labelIdSet.toSeq)).list.apply

	/**
	 * Overwrites name, address, numeric address, monitoring flag, tags and disableType; lastSeen,
	 * lastInterrogation and createdAt are left as stored.
	 */
	override def updateDevice(device: Device)(implicit session: DBSession): Option[Device] = {
		val column = DeviceEntity.column

		withSQL {
			update(DeviceEntity).set(
				column.field("name") -> device.name,
				column.field("ipAddress") -> device.ipAddress.getHostAddress,
				column.column("ipv4") -> NetworkUtils.getIpAddressAsLong(device.ipAddress),
				column.field("monitoringEnabled") -> device.monitoringEnabled,
				column.field("tags") -> device.tags.asJava,
				column.field("disableType") -> device.disableType.orNull
			).where.eq(column.field("id"), UUID.fromString(device.id))
		}.update.apply

		// Returns None when no row has the device's id, since the update then touches nothing.
		findDeviceById(device.id)
	}

	override def setDeviceTags(deviceId: String, tags: Map[String, String])(implicit session: DBSession = AutoSession): Unit = {
		val column = DeviceEntity.column

		withSQL {
			update(DeviceEntity).set(
				column.field("tags") -> tags.asJava
			).where.eq(column.field("id"), UUID.fromString(deviceId))
		}.update.apply
	}

	override def setDeviceMonitoring(deviceId: String, enabled: Boolean)(implicit session: DBSession = AutoSession): Unit = {
		val column = DeviceEntity.column

		withSQL {
			update(DeviceEntity).set(
				column.field("monitoringEnabled") -> enabled
			).where.eq(column.field("id"), UUID.fromString(deviceId))
		}.update.apply
	}

	override def updateDevicesHeartbeats(devicesHeartbeats: Map[String, DateTime])(implicit session: DBSession = AutoSession): Unit = {
		// Builds one named-parameter set per map entry, so the batch runs the update once per
		// device id.
		val heartbeatsBatchParams = devicesHeartbeats.map(x => {
			Seq('id -> UUID.fromString(x._1), 'lastseen -> Some(x._2))
		})
		sql"update device set last_seen = {lastseen} where id = {id}".batchByName(heartbeatsBatchParams.toSeq: _*).apply()
	}

	override def removeById(deviceId: String)(implicit session: DBSession): Option[Device] = {
		val column = DeviceEntity.column

		// Loads the device first so the deleted value can be returned; when it is absent nothing
		// is deleted and None comes back.
		findDeviceById(deviceId) match {
			case Some(device) =>
				withSQL { delete.from(DeviceEntity).where.eq(column.field("id"), UUID.fromString(deviceId)) }.execute.apply
				Some(device)
			case _            => None
		}
	}

	override def removeAll()(implicit session: DBSession): Unit = {
		val column = DeviceEntity.column
		withSQL { delete.from(DeviceEntity) }.execute.apply
	}

	/**
	 * The default condition returns the builder unchanged, so findAll selects every device.
	 */
	private def selectDevices(condition: SelectSQLBuilder[DeviceEntity] => SQLBuilder[DeviceEntity] = b => b): SQL[SimpleDevice, HasExtractor] = {
		val baseJoin = select.from[DeviceEntity](DeviceEntity as d)
			.leftJoin(LabelToDeviceEntity as ld).on(d.field("id"), ld.field("deviceId"))
			.leftJoin(LabelEntity as l).on(l.field("id"), ld.field("labelId"))

		val sqlWithCondition = condition(
		baseJoin
		).toSQLSyntax

		// one/toMany merges rows sharing a device into one result, and opt yields no link entity
		// for devices that the left join matched to no label.
		sql"$sqlWithCondition"
			.one(DeviceEntity(d))
			.toMany(LabelToDeviceEntity.opt(ld))
			.map { (device, deviceIdToLabelId) => toDevice(device, deviceIdToLabelId) }
	}

	private def toDevice(device: DeviceEntity, deviceIdToLabelId: Seq[LabelToDeviceEntity]) = {
		// Each label id is looked up through labelsDao, one call per link; ids it cannot find are
		// dropped, and only NonUniqueLabel results are kept.
		val labels =
			deviceIdToLabelId
				.map(_.labelId)
				.flatMap(labelsDao.get)
				.collect { case label: NonUniqueLabel => label }
		SimpleDevice(device.id, device.name, device.ipAddress, device.tags, device.monitoringEnabled, device.disableType, device.lastInterrogation, labels, device.lastSeen, device.createdAt)
	}

}
