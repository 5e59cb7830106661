/*
 * Wraps an inner devices DAO so that each device it returns comes back as a ParameterizedDevice,
 * which pairs the stored device with typed configuration parameters and a set of monitoring
 * commands held in two in-memory maps. The parameter map is filled by load() from the config
 * property DAO. After that, setDeviceParameter keeps it in step by writing to that DAO first and
 * then to the map. Commands exist only in memory. Lookups run inside the helper's read blocks and
 * map changes inside its write blocks; until load() or setDeviceParameter runs, devices carry no
 * stored raw properties.
 */
package com.daldatix.server.devices.dao

import java.net.InetAddress

import com.daldatix.apidata.device._
import com.daldatix.apidata.device.DisableType.DisableType
import com.daldatix.server.devices.parameters.DeviceParameters
import com.daldatix.server.devices.DeviceConfiguration
import com.daldatix.server.management.config.ConfigPropertyFactory
import com.daldatix.server.management.config.dao.ConfigPropertyDao
import com.daldatix.utils.common.concurrency.ReadersWriterLockHelper
import com.daldatix.utils.common.sql.CachedSqlDao
import org.joda.time.DateTime
import scalikejdbc.{ AutoSession, DBSession }

import scala.collection.mutable

class ParameterizedDevicesDao(innerDao: DevicesDao, configPropertyDao: ConfigPropertyDao, deviceParameters: DeviceParameters) extends DevicesDao with CachedSqlDao with ReadersWriterLockHelper {
  // Cached raw config properties and monitoring commands, keyed by device id
  private val propertiesPerDevice: mutable.Map[String, mutable.Map[String, String]] = mutable.Map()
  /**
   * Commands are never persisted: only setDeviceCommands fills this map, removals clear it, and
   * load() leaves it untouched.
   */
  private val commandsPerDevice: mutable.Map[String, Set[String]] = mutable.Map()

  override def create(name: String, ipAddress: InetAddress, tags: Map[String, String], monitoringEnabled: Boolean, disableType: Option[DisableType.DisableType], id: Option[String])(implicit session: DBSession): Option[ParameterizedDevice] = read {
    innerDao.create(name, ipAddress, tags, monitoringEnabled, disableType, id).map(toParameterizedDevice)
  }

  /**
   * Returns None without writing any parameter when the inner create yields None. Each parameter
   * is persisted and cached through setDeviceParameter.
   */
  def createWithParameters(name: String, ipAddress: InetAddress, tags: Map[String, String], monitoringEnabled: Boolean, disableType: Option[DisableType], id: Option[String],
    parameters: Map[String, String])(implicit session: DBSession = AutoSession): Option[ParameterizedDevice] = write {

    val optionalDevice = create(name, ipAddress, tags, monitoringEnabled, disableType, id)
    optionalDevice.flatMap(device => {
      parameters.foreach { case (parameterName, parameterValue) => setDeviceParameter(device.id, parameterName, parameterValue) }
      // Re-reading is needed because the device returned by create was converted before its
      // parameters were cached, so it would show none of them.
      findDeviceById(device.id)
    })
  }

  /**
   * Rebuilds the properties cache from scratch; devices no longer in the config store lose their
   * cached entries. Each map is copied into a mutable one so that setDeviceParameter can later
   * update it in place.
   */
  override def load(): Unit = write {
    propertiesPerDevice.clear()
    configPropertyDao.getAll.foreach {
      case (deviceId, properties) =>
        propertiesPerDevice.put(deviceId, collection.mutable.Map(properties.toSeq: _*))
    }
  }

  /**
   * Like the other finders below, this delegates to the inner DAO and converts each result with
   * the cached parameters and commands; the inner DAO's order and emptiness are preserved.
   */
  override def findAll()(implicit session: DBSession): Seq[ParameterizedDevice] = read {
    innerDao.findAll().map(toParameterizedDevice)
  }

  override def findDeviceById(deviceId: String)(implicit session: DBSession): Option[ParameterizedDevice] = read {
    innerDao.findDeviceById(deviceId).map(toParameterizedDevice)
  }

  override def findDevicesByIds(deviceId: String*)(implicit session: DBSession): Seq[ParameterizedDevice] = read {
    innerDao.findDevicesByIds(deviceId: _*).map(toParameterizedDevice)
  }

  override def findDeviceByIpAddress(ip: String)(implicit session: DBSession): Option[ParameterizedDevice] = read {
    innerDao.findDeviceByIpAddress(ip).map(toParameterizedDevice)
  }

  override def findDeviceByName(name: String)(implicit session: DBSession): Option[ParameterizedDevice] = read {
    innerDao.findDeviceByName(name).map(toParameterizedDevice)
  }

  override def findDevicesByTags(tags: Map[String, String])(implicit session: DBSession): Seq[ParameterizedDevice] = read {
    innerDao.findDevicesByTags(tags).map(toParameterizedDevice)
  }

  override def findDevicesByLabels(labelIdSet: Set[Long])(implicit session: DBSession): Seq[ParameterizedDevice] = read {
    innerDao.findDevicesByLabels(labelIdSet).map(toParameterizedDevice)
  }

  /**
   * Only the device record is updated; the returned device carries whatever parameters and
   * commands are already cached for its id.
   */
  override def updateDevice(device: Device)(implicit session: DBSession): Option[ParameterizedDevice] = read {
    innerDao.updateDevice(device).map(toParameterizedDevice)
  }

  /**
   * Tags and monitoring pass straight through without a lock or conversion, returning the inner
   * DAO's result unchanged.
   */
  override def setDeviceTags(deviceId: String, tags: Map[String, String])(implicit session: DBSession) =
    innerDao.setDeviceTags(deviceId, tags)

  override def setDeviceMonitoring(deviceId: String, enabled: Boolean)(implicit session: DBSession) =
    innerDao.setDeviceMonitoring(deviceId, enabled)

  /**
   * The property is persisted before the cache is touched, so a failing setProperty leaves the
   * cache as it was. getOrElseUpdate creates the per-device map on the first parameter. Nothing
   * checks that the device exists.
   */
  def setDeviceParameter(deviceId: String, parameterName: String, parameterValue: String)(implicit session: DBSession = AutoSession): Unit = write {
    configPropertyDao.setProperty(deviceId, parameterName, parameterValue)

    propertiesPerDevice.getOrElseUpdate(deviceId, mutable.Map()).put(parameterName, parameterValue)
  }

  def setDeviceCommands(deviceId: String, commands: Set[String])(implicit session: DBSession = AutoSession): Unit = write {
    // Replaces the whole command set; an empty set is stored as given rather than removing the
    // entry.
    commandsPerDevice(deviceId) = commands
  }

  def updateDevicesHeartbeats(devicesHeartbeats: Map[String, DateTime])(implicit session: DBSession = AutoSession): Unit = write {
    innerDao.updateDevicesHeartbeats(devicesHeartbeats)
  }

  override def removeById(deviceId: String)(implicit session: DBSession): Option[ParameterizedDevice] = write {
    // Converted before the cache entries are dropped, so the returned device still shows its
    // parameters and commands.
    val device = innerDao.removeById(deviceId).map(toParameterizedDevice)
    // Cache entries are removed even when the inner DAO found no device to remove.
    propertiesPerDevice.remove(deviceId)
    commandsPerDevice.remove(deviceId)
    device
  }

  override def removeAll()(implicit session: DBSession): Unit = write {
    // Caches are cleared only after the inner removal returns; if it throws, the cached entries
    // stay.
    innerDao.removeAll()
    propertiesPerDevice.clear()
    commandsPerDevice.clear()
  }

  /**
   * Builds a device view from an immutable snapshot of the cached properties, so later puts do not
   * alter an already returned device. An id with nothing cached gets an empty property map and an
   * empty command set.
   */
  private def toParameterizedDevice(device: Device): ParameterizedDevice = {
    val rawParameters = propertiesPerDevice.get(device.id).map(_.toMap).getOrElse(Map())
    val monitoringCommands = commandsPerDevice.getOrElse(device.id, Set())
    // The configuration reads values through a ConfigPropertyFactory that combines the config DAO
    // with this snapshot.
    val deviceConfig = new DeviceConfiguration(device.id, new ConfigPropertyFactory(configPropertyDao, rawParameters), deviceParameters)
    val parameters = buildDeviceParameters(deviceConfig)
    ParameterizedDevice(device, parameters, monitoringCommands)
  }

  /**
   * Each value comes from the device's configuration sections and is paired with the canonical
   * name from deviceParameters and a display group. That gives thirteen entries across SSH, SNMP,
   * HTTP, HTTPS, general and resource-monitoring groups.
   */
  private def buildDeviceParameters(deviceConfiguration: DeviceConfiguration): Map[String, DeviceParameter[_]] = {
    val sshConfiguration = deviceConfiguration.sshConfiguration
    val httpConfiguration = deviceConfiguration.httpConfiguration
    val httpsConfiguration = deviceConfiguration.httpsConfiguration
    val miscConfiguration = deviceConfiguration.miscConfiguration
    val resourceTestConfiguration = deviceConfiguration.resourceTestConfiguration

    val approvedHostkeyParameter = sshConfiguration.approvedHostkeyParameter
    val connectionTimeoutParameter = sshConfiguration.connectionTimeoutParameter
    val reconnectionTimeoutParameter = sshConfiguration.reconnectionTimeoutParameter
    val sshPortParameter = sshConfiguration.sshPortParameter
    val sshMaxCountParameter = sshConfiguration.sshMaxCountParameter

    val snmpPort = deviceConfiguration.snmpConfiguration.snmpPort

    val httpPort = httpConfiguration.httpPortParameter
    val httpsPort = httpsConfiguration.httpPortParameter

    val tempFolder = miscConfiguration.tempFolder
    val requirePing = miscConfiguration.requirePing

    val overrideResourceTestParam = resourceTestConfiguration.overrideResourceTestParam
    val resourceTestMaxCpuParam = resourceTestConfiguration.resourceTestMaxCpuParam
    val resourceTestMaxMemoryParam = resourceTestConfiguration.resourceTestMaxMemoryParam

    val parameters = Seq(
      StringDeviceParameter(deviceParameters.approvedHostkeyParameter.parameterName, approvedHostkeyParameter, ParameterGroup.SSH_CONNECTION),
      DurationDeviceParameter(deviceParameters.connectionTimeoutParameter.parameterName, connectionTimeoutParameter, ParameterGroup.SSH_CONNECTION),
      DurationDeviceParameter(deviceParameters.reconnectionTimeoutParameter.parameterName, reconnectionTimeoutParameter, ParameterGroup.SSH_CONNECTION),
      IntDeviceParameter(deviceParameters.sshPortParameter.parameterName, sshPortParameter, ParameterGroup.SSH_CONNECTION),
      IntDeviceParameter(deviceParameters.sshMaxCountParameter.parameterName, sshMaxCountParameter, ParameterGroup.SSH_CONNECTION),
      IntDeviceParameter(deviceParameters.snmpPortParameter.parameterName, snmpPort, ParameterGroup.SNMP_CONNECTION),
      IntDeviceParameter(deviceParameters.httpPortParameter.parameterName, httpPort, ParameterGroup.HTTP_CONNECTION),
      IntDeviceParameter(deviceParameters.httpsPortParameter.parameterName, httpsPort, ParameterGroup.HTTPS_CONNECTION),
      StringDeviceParameter(deviceParameters.tempLocationParam.parameterName, tempFolder, ParameterGroup.GENERAL),
      BooleanDeviceParameter(deviceParameters.requirePingParameter.parameterName, requirePing, ParameterGroup.GENERAL),
      BooleanDeviceParameter(deviceParameters.overrideResourceTestParam.parameterName, overrideResourceTestParam, ParameterGroup.RESOURCE_MONITORING),
      DoubleDeviceParameter(deviceParameters.resourceTestMaxCpuParam.parameterName, resourceTestMaxCpuParam, ParameterGroup.RESOURCE_MONITORING),
      DoubleDeviceParameter(deviceParameters.resourceTestMaxMemoryParam.parameterName, resourceTestMaxMemoryParam, ParameterGroup.RESOURCE_MONITORING))
    // Keyed by parameter name. If two definitions shared a name, toMap would keep the later one,
    // so the result would hold fewer than thirteen entries.
    parameters.map(pram => pram.name -> pram).toMap
  }
}
