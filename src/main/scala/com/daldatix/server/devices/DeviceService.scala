/*
 * Manages device records: creating, finding, labelling, tagging and removing them. It combines the
 * persistent device DAO with LabelsService, and most reads attach each device's labels before
 * returning. An in-memory map of per-device monitoring state drives getMonitorableDeviceUids and
 * status reporting. Nothing in this class fills that map from the DAO; entries appear only through
 * createDevice or setDeviceState. Lifecycle changes are appended to the insights logger. A special
 * server device, tagged "daldatix-server", is created or refreshed so its IP follows the host's
 * first site-local address.
 */
package com.daldatix.server.devices

import java.net._

import com.daldatix.apidata.device.{Device, DeviceStatus, KnownDevice, ParameterizedDevice}
import com.daldatix.apidata.server.models.{Label, NonUniqueLabel, UniqueDeviceLabel}
import com.daldatix.server.backup.device.{BackupGateway, BackupScheduleService}
import com.daldatix.server.common.data.DevicesDao
import com.daldatix.server.common.data.Snapshot.MultiDimension
import com.daldatix.server.common.data.SnapshotsDao
import com.daldatix.server.common.data.conditions.True
import com.daldatix.server.devices.dao.ParameterizedDevicesDao
import com.daldatix.server.devices.labels.LabelsService
import com.daldatix.server.insight.InsightDeviceData
import com.daldatix.utils.common.insight.InsightsLogger
import com.typesafe.scalalogging.StrictLogging
import org.joda.time.DateTime

import com.daldatix.apidata.device.DisableType.DisableType

import scala.collection.concurrent.TrieMap

class DeviceService(
				   dao: ParameterizedDevicesDao,
				   labelsService: LabelsService,
				   metricDatabase: SnapshotsDao,
				   backupGateway: Option[BackupGateway],
				   backupScheduleService: BackupScheduleService,
				   insightsLogger: InsightsLogger)
	extends StrictLogging
		with DevicesDao {

	/**
	 * A TrieMap keyed by device id allows concurrent reads and updates without locking.
	 * removeDevice and removeAllDevices drop entries. setDeviceMonitoring only edits entries that
	 * already exist.
	 */
	val devicesState: TrieMap[String, DeviceState] = TrieMap[String, DeviceState]()

	def createDevice(name: String, ipAddress: InetAddress, tags: Map[String, String], labels: Set[String] = Set.empty, monitoringEnabled: Boolean = true,
					 disableType: Option[DisableType] = None, id: Option[String] = None, parameters: Option[Map[String, String]] = None): Option[ParameterizedDevice] = {
		// Only the first character is checked. For an empty name, take(1) gives "", which fails
		// the single-character pattern, so empty names are rejected too.
		if(!("[a-zA-Z0-9]".r.pattern.matcher(name.take(1)).matches())){
			throw new IllegalArgumentException("device name must start with letter or digit")
		}
		// Names must be unique. This check runs before any write, so a rejected name leaves
		// nothing stored.
		if(dao.findDeviceByName(name).isDefined){
			throw new IllegalArgumentException(s"Device with name '$name' already exists")
		}
		val optionalDevice = parameters match {
			case None => dao.create(name, ipAddress, tags, monitoringEnabled, disableType, id)
			case Some(params) => dao.createWithParameters(name, ipAddress, tags, monitoringEnabled, disableType, id, params)
		}
		// These side effects run only when the DAO returned a device: two insight events, the
		// device's unique label, its initial state, and then each requested label looked up or
		// created by name and linked.
		optionalDevice.foreach(device => {
			insightsLogger.append(InsightDeviceData.created(device.id))
			insightsLogger.append(InsightDeviceData.statusChanged(device.id, monitoringEnabled))
			labelsService.createUnique(device.id)
			// With monitoringEnabled=false this yields DeviceState(id, false, MonitoringDisabled).
			// getMonitorableDeviceUids never returns such an entry because it requires the true
			// flag.
			val deviceMonitoringState = if (monitoringEnabled) Unidentified else MonitoringDisabled
			val initialState = DeviceState(device.id, monitoringEnabled, deviceMonitoringState)
			devicesState.put(device.id, initialState)
			labels.foreach(label => {
				val labelId = labelsService.getOrCreateByName(label)
				labelsService.associateDevice(labelId, device.id)
			})

		})

		// The device is read back with its labels, so callers get the stored form; None when creation
		// returned nothing.
		val device = optionalDevice.flatMap(device => findDeviceById(device.id))

		device.foreach(device => {
			logger.info("New device added: {}", device.id)
		})
		// Parameters are logged only after the read-back found the device.
		if(device.isDefined && parameters.isDefined){
			parameters.foreach(params => for ((parameterName, parameterValue) <- params) logger.info("parameter {}  with value {} added to device {}", parameterName, parameterValue, device.get.id))
		}

		device

	}

	def findAllDevices(): Seq[ParameterizedDevice] = {
		val devices = dao.findAll()
		// Labels for all devices come from one batched call. A device missing from the result gets
		// an empty Seq.
		val labels = labelsService.getByDevices(devices.map(x => x.id))
		devices.map (d => {
			val labelsOfDevice = labels.getOrElse(d.id, Seq())
			d.copy(labels = labelsOfDevice)
		})

	}

	/**
	 * Both sets empty gives None, which falls back to all devices. Labels alone select the devices
	 * carrying them, and ids alone are used directly. With both, the results intersect: labels
	 * matching {a,b} and ids {b,c} give {b}. Devices are then re-read with their labels.
	 */
	def findDevicesByLabelsAndDevices(labelIds: Set[Long], deviceIds: Set[String], allowDaldatixServer: Boolean): Seq[Device] = {
		val devices = (deviceIds, labelIds) match {
			case (d, l) if d.isEmpty && l.isEmpty =>
				None
			case (d, l) if d.isEmpty =>
				Some(findDevicesByLabels(l).map(device => device.id).toSet)
			case (d, l) if l.isEmpty =>
				Some(d)
			case (d, l) =>
				Some(findDevicesByLabels(l).map(device => device.id).toSet.intersect(d))
		}

	  val devicesToFilter = devices.map(findDevicesByIds).getOrElse(findAllDevices())
	  // A device without the tag counts as "false" and stays. Only a tag value of exactly "false"
	  // passes, so server devices are dropped unless allowed.
	  if (allowDaldatixServer) devicesToFilter else devicesToFilter.filter( x => x.tags.getOrElse("daldatix-server","false").equals("false"))
	}

	def findDaldatixServerDevice():Device = {
		// head throws NoSuchElementException when no device has the tag set to "true".
		// createDaldatixServer creates such a device.
		findAllDevices().filter( x => x.tags.getOrElse("daldatix-server","false").equals("true")).head
	}

	def findDeviceById(deviceId: String): Option[ParameterizedDevice] = {
		dao.findDeviceById(deviceId) match {
			case Some(device) =>
				val labels = labelsService.getByDevice(device.id)
				// The label Set from LabelsService is turned into the Seq the device model holds.
				Some(device.copy(labels = labels.toSeq))
			case None => None
		}
	}

	/**
	 * Unlike findDevicesByIds, these two finders return the DAO results without attaching labels
	 * here.
	 */
	def findDevicesByLabel(labelId: Long): Seq[ParameterizedDevice] = dao.findDevicesByLabels(Set(labelId))

	def findDevicesByLabels(labelIds: Set[Long]): Seq[ParameterizedDevice] = dao.findDevicesByLabels(labelIds)

	def findDevicesByIds(deviceIds: Set[String]): Seq[ParameterizedDevice] = {
		val devices = dao.findDevicesByIds(deviceIds.toSeq: _*)
		val labels = labelsService.getByDevices(devices.map(_.id))
		devices.map(d => d.copy(labels = labels.getOrElse(d.id, Seq())))
	}

	/**
	 * Builds the whole monitorable list on every call, so the cost grows with the number of
	 * tracked devices.
	 */
	def isMonitored(deviceId: String): Boolean = getMonitorableDeviceUids.contains(deviceId)

	// Override from DevicesDao
	override def getMonitorableDeviceUids: Seq[String] =
		devicesState.values.collect {
			// An entry counts only if monitoring is enabled and its state is a DeviceMonitored.
			// Unidentified or disabled devices are left out.
			case DeviceState(deviceUid, true, _: DeviceMonitored) => deviceUid
		}.toSeq

	def findKnownDevices(): Seq[KnownDevice] = {
		val ipStructurePattern = "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$"
		val last = metricDatabase.selectSnapshots[MultiDimension]("known-devices", True)

		val knownDevices = last match {
			// A failed snapshot query yields no known devices rather than an error.
			case Left(_) => Set[KnownDevice]()
			case Right(values) =>
				values.flatMap {
					snapshot =>
						// Each snapshot's most recent value holds a collection of maps. An entry
						// is kept only if it has a "name" and an "ip" that matches the pattern.
						snapshot.mostRecent.value.flatMap { device =>
							device.get("name").flatMap(name =>
								device.get("ip").filter(ip => ip.matches(ipStructurePattern)).map(ip => KnownDevice(name, ip)))
						}
				}
		}
		val allDevicesIps = findAllDevices().map(entry => entry.ipAddress.getHostAddress)
		// Known devices whose IP already belongs to a registered device are removed, comparing
		// textual host addresses.
		knownDevices.filterNot(x=>allDevicesIps.contains(x.ipAddress)).toSeq
	}

	def setDeviceState(deviceId: String, newState: DeviceMonitoringState) {
		logger.info("Changing device monitoring state '{}', new state:='{}'", deviceId, newState)
		devicesState.get(deviceId) match {
			// An existing entry keeps its enabled flag and only swaps monitorState. An unknown id
			// gets a new entry with monitoringEnabled true.
			case Some(state) => devicesState.update(deviceId, state.copy(monitorState = newState))
			case None => devicesState.put(deviceId, DeviceState(deviceId, true, newState))
		}
	}

	def updateDevice(device: Device): Option[ParameterizedDevice] = {
		dao.updateDevice(device)
	}

	def removeDevice(deviceId: String): Option[ParameterizedDevice] = {

		// In-memory state and labels are cleared before the DAO row is removed. The deleted
		// insight is appended even when removeById returns None.
		devicesState.remove(deviceId)
		labelsService.disassociateOrRemoveLabelsByDevice(deviceId)
		// Runs after the label links are gone, so backups tied only to this device's labels can be
		// found as label-less.
		backupScheduleService.deleteBackupsWithoutLabels()
		val removedDevice = dao.removeById(deviceId)
		insightsLogger.append(InsightDeviceData.deleted(deviceId))

		removedDevice
	}

	def removeAllDevices(): Unit = {
		// Deleted events go only to ids in the in-memory map, so devices known only to the DAO
		// produce no event.
		devicesState.keySet.foreach( deviceId => {
			insightsLogger.append(InsightDeviceData.deleted(deviceId))
		})
		devicesState.clear()
		dao.removeAll()
		labelsService.removeAllDevices()
	}

	def createDaldatixServer(): ParameterizedDevice = {
		val daldatixDevice = dao.findDeviceByName(DaldatixServerDevice.DALDATIX_SERVER_DISPLAY_NAME)

		daldatixDevice match{
			case Some(device) =>
				// When the host has no site-local address, localIP is None and always differs
				// here. The device is then set to 127.0.0.1.
				if(Option(device.ipAddress)!=localIP) {
					val ip =localIP.getOrElse(InetAddress.getByName("127.0.0.1"))
					// If the DAO update returns None, the caller still receives a copy carrying
					// the new IP.
					updateDevice(device.copy(ipAddress = ip)).getOrElse(device.copy(ipAddress = ip))
				} else device
			// The server device is created unmonitored and tagged "true", which is how
			// findDaldatixServerDevice finds it and how device queries exclude it.
			case None => createDevice(DaldatixServerDevice.DALDATIX_SERVER_DISPLAY_NAME, localIP.getOrElse(InetAddress.getByName("127.0.0.1")),
			Map(DaldatixServerDevice.DALDATIX_SERVER_TAG_NAME -> "true"), Set.empty, false, None)
				.getOrElse(throw new Exception("Failed to create a device for daldatix server"))
		}
	}

	def getDeviceLabels(deviceId: String): Set[NonUniqueLabel] = {
		labelsService.getByDevice(deviceId)
	}

	def getDeviceUniqueLabel(deviceId: String): Option[Label] = {
		labelsService.getUniqueOfDevice(deviceId)
	}

	def addDeviceLabels(deviceId: String, labels: Set[String]): Set[NonUniqueLabel] = {
		labels.flatMap(labelName => {
			val label = labelsService.getOrCreateByName(labelName)
			// labelData.get throws if the label just found or created cannot be read back. The
			// result holds the labels that were read.
			val labelData = labelsService.get(label)
			labelsService.associateDevice(labelData.get.id, deviceId)
			labelData
		})
	}

	def replaceDeviceLabels(deviceId: String, labels: Set[String]): Set[NonUniqueLabel] = {
		val deviceLabels = labelsService.getByDevice(deviceId)
		// Labels are compared by name. With current {a,b} and wanted {b,c}, a is unlinked and c is
		// added. Only the added labels are returned, not the full set.
		val toAdd = labels -- deviceLabels.map(_.name)

		val toRemove = deviceLabels.filterNot(label => labels.contains(label.name))

		toRemove.foreach(label => labelsService.disassociateDevice(label.id, deviceId))

		addDeviceLabels(deviceId, toAdd)
	}

	def remove(metaKey: String): Unit = {
		val emptyMap = Map.empty[String, String]
		// metaKey is passed as the device id. Its tags are replaced with an empty map and an
		// information event is logged.
		setDeviceTags(metaKey, emptyMap, true)
	}

	def getDeviceMonitoringStatus: Map[String, DeviceStatus] = {
		// toMap copies the mapValues view, so the caller gets a snapshot rather than a live view
		// of the TrieMap.
		devicesState.mapValues(ds => DeviceStatus(ds.deviceId, ds.monitoringEnabled, ds.monitorState.toString)).toMap
	}

	def setDeviceTags(deviceId: String, tags: Map[String, String], shouldUpdateDeviceInformation: Boolean): Unit = {
		dao.setDeviceTags(deviceId, tags)
		if(shouldUpdateDeviceInformation){
			insightsLogger.append(InsightDeviceData.information(deviceId, tags))
		}
	}

	def setDeviceCommands(deviceId: String, commands: Set[String]): Unit = {
		dao.setDeviceCommands(deviceId, commands)
	}

	def setDeviceMonitoring(deviceId: String, enabled: Boolean): Unit = {
		logger.info("Device {} monitoring enabled: {}", deviceId, enabled)
		// The DAO and insights are updated in every case, but the in-memory flag changes only for
		// an id already in the map.
		dao.setDeviceMonitoring(deviceId, enabled)
		insightsLogger.append(InsightDeviceData.statusChanged(deviceId, enabled))
		devicesState.get(deviceId).foreach {
			d =>
				devicesState.update(deviceId, d.copy(monitoringEnabled = enabled))
		}
	}

	def disassociateDevice(deviceId: String, labelId: Long): Either[String, Option[NonUniqueLabel]] ={
		labelsService.get(labelId) match {
			// Only non-unique labels can be unlinked. The label is read again afterwards, so
			// Right(None) means the re-read found nothing.
			case Some(_: NonUniqueLabel) =>
				labelsService.disassociateDevice(labelId, deviceId)
				Right(labelsService.get(labelId).map(label => label))
			case Some(_: UniqueDeviceLabel) =>
				Left(s"Label $labelId is unique")
			case None =>
				Left(s"Label $labelId doesn't exist")
		}

	}

	def setDeviceParameter(deviceId: String, parameterName: String, parameterValue: String): Unit = {
		dao.setDeviceParameter(deviceId,parameterName,parameterValue)
	}

	def updateDeviceHeartbeats(heartbeats: Map[String, DateTime]):Unit = dao.updateDevicesHeartbeats(heartbeats)

	// Using this method to get the local address of daldatix server
	private def localIP = {
		import scala.collection.JavaConverters._

		// Interfaces are walked in the order the JVM reports them. The first site-local address
		// (10/8, 172.16/12, 192.168/16) wins.
		val interfaces = NetworkInterface.getNetworkInterfaces.asScala.toList
		val addresses = interfaces.flatMap(i => for (ad <- i.getInetAddresses.asScala.toList if ad.isSiteLocalAddress) yield ad)
		if (addresses.nonEmpty) Option(addresses.head) else None
	}
}

/**
 * monitoringEnabled mirrors the user's switch. monitorState is the observed state, and
 * getMonitorableDeviceUids needs both to qualify.
 */
case class DeviceState(deviceId: String, monitoringEnabled: Boolean, monitorState: DeviceMonitoringState)

object DaldatixServerDevice {
	/**
	 * Device queries above use the literal "daldatix-server", which equals this tag name.
	 */
	val DALDATIX_SERVER_TAG_NAME = "daldatix-server"
	val DALDATIX_SERVER_DISPLAY_NAME = "daldatix Server"
}
