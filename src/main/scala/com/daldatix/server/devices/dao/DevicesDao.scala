/*
 * Declares the device persistence contract: creating, looking up (by id, name, IP address, tags or
 * label ids), updating and removing Device records. Each method takes an implicit scalikejdbc
 * DBSession defaulting to AutoSession, so a caller can pass a shared session to run several calls
 * together instead of each using its own.
 */
package com.daldatix.server.devices.dao

import java.net.InetAddress

import com.daldatix.apidata.device.Device
import com.daldatix.apidata.device.DisableType.DisableType
import org.joda.time.DateTime
import scalikejdbc.{AutoSession, DBSession}

trait DevicesDao {
  /**
   * The id is optional, and the created Device comes back wrapped in an Option.
   */
  def create(name: String, ipAddress: InetAddress, tags: Map[String, String], monitoringEnabled: Boolean, disableType: Option[DisableType], id: Option[String])
            (implicit session: DBSession = AutoSession): Option[Device]

  def findAll()(implicit session: DBSession = AutoSession): Seq[Device]

  def findDeviceById(deviceId: String)(implicit session: DBSession = AutoSession): Option[Device]

  /**
   * Takes varargs, so any number of ids can be passed, including none.
   */
  def findDevicesByIds(deviceId: String*)(implicit session: DBSession = AutoSession): Seq[Device]
  
  def findDeviceByIpAddress(ip: String)(implicit session: DBSession = AutoSession): Option[Device] 

  def findDeviceByName(name: String)(implicit session: DBSession = AutoSession): Option[Device]

  def findDevicesByTags(tags: Map[String, String])(implicit session: DBSession = AutoSession): Seq[Device]

  def updateDevice(device: Device)(implicit session: DBSession = AutoSession): Option[Device]

  def setDeviceTags(deviceId: String, tags: Map[String, String])(implicit session: DBSession = AutoSession)

  def setDeviceMonitoring(deviceId: String, enabled: Boolean)(implicit session: DBSession = AutoSession)

  /**
   * The whole batch arrives as one Map, so each key appears at most once per call.
   */
  def updateDevicesHeartbeats(devicesHeartbeats: Map[String, DateTime])(implicit session: DBSession = AutoSession)

  def removeById(deviceId: String)(implicit session: DBSession = AutoSession): Option[Device]

  def removeAll()(implicit session: DBSession = AutoSession)

  /**
   * Label ids arrive as a Set, so any duplicate ids collapse before lookup.
   */
  def findDevicesByLabels(labelIds: Set[Long])(implicit session: DBSession = AutoSession): Seq[Device]
}
