package com.daldatix.apidata.device

import java.net.InetAddress

import com.daldatix.apidata.device.DisableType.DisableType
import com.daldatix.apidata.server.models.NonUniqueLabel
import org.joda.time.DateTime

object Device {
  // Standard device tags
  val VendorTag = "vendor"
  val ModelTag = "model"
  val OsNameTag = "os.name"
  val OsVersionTag = "os.version"

  implicit class DeviceConverter(device: Device) {
    /**
     * Must list the same fields as SimpleDevice.apply; when Device gains a field, update both.
     */
    def toSimpleDevice: SimpleDevice = {
      SimpleDevice(device.id, device.name, device.ipAddress, device.tags,
        device.monitoringEnabled, device.disableType, device.lastInterrogation, device.labels, device.lastSeen, device.createdAt)
    }
  }
}

trait Device extends Monitored {
  def id: String

  // This is the "real" device name as given by the device. It should not be confused with the "display name".
  def name: String

  def ipAddress: InetAddress

  def tags: Map[String, String]

  def monitoringEnabled: Boolean
  def disableType: Option[DisableType]

  def lastInterrogation: Option[DateTime]

  def labels: Seq[NonUniqueLabel]

  // A device might not have a 'last seen'
  def lastSeen: Option[DateTime]

  def createdAt: DateTime

  /**
   * Monitored identifies a device by its id, not by the display name.
   */
  override def getUid: String = id
  override def getName: String = name
  override def getIpAddress: InetAddress = ipAddress
}

case class SimpleDevice(id: String,
                        name: String,
                        ipAddress: InetAddress,
                        tags: Map[String, String],
                        monitoringEnabled: Boolean,
                        disableType: Option[DisableType],
                        lastInterrogation: Option[DateTime],
                        labels: Seq[NonUniqueLabel],
                        lastSeen: Option[DateTime],
                        createdAt: DateTime) extends Device

object SimpleDevice {
  def apply(device: Device): SimpleDevice = {
    new SimpleDevice(device.id, device.name, device.ipAddress, device.tags, device.monitoringEnabled, device.disableType, device.lastInterrogation, device.labels, device.lastSeen, device.createdAt)
  }
}

/**
 * Positional order differs from SimpleDevice: parameters sits before lastSeen, monitoringCommands
 * before createdAt. Keep the apply below in step.
 */
case class ParameterizedDevice(id: String,
                               name: String,
                               ipAddress: InetAddress,
                               tags: Map[String, String],
                               monitoringEnabled: Boolean,
                               disableType: Option[DisableType],
                               lastInterrogation: Option[DateTime],
                               labels: Seq[NonUniqueLabel],
                               parameters: Map[String, DeviceParameter[_]],
                               lastSeen: Option[DateTime],
                               monitoringCommands: Set[String],
                               createdAt: DateTime) extends Device {

  def asDeviceInfo: DeviceInfo = {
    DeviceInfo(this.id, this.name, this.ipAddress.getHostAddress, this.parameters, this.tags)
  }
}

object ParameterizedDevice {
  /**
   * Parameters and commands come only from the arguments; if the device is already a
   * ParameterizedDevice, its own ones are replaced, not merged.
   */
  def apply(device: Device, parameters: Map[String, DeviceParameter[_]], monitoringCommands: Set[String]): ParameterizedDevice = {
    new ParameterizedDevice(device.id, device.name, device.ipAddress, device.tags, device.monitoringEnabled, device.disableType, device.lastInterrogation, device.labels, parameters, device.lastSeen, monitoringCommands, device.createdAt)
  }
}

case class KnownDevice(name: String, ipAddress: String)

/**
 * DisableType is only an alias for String, so any string type-checks; MANUAL and MAINTENANCE are
 * plain string constants, not Enumeration values, and are not listed by values or found by
 * withName.
 */
object DisableType extends Enumeration {
  type DisableType = String
  val MANUAL = "MANUAL"
  val MAINTENANCE = "MAINTENANCE"
}

/**
  * Identifies the current state of the device in the cluster.
  * This is not a complete device object, but rather an identifier of the device and its current state.
  *
  * @param deviceId ID of the device
  * @param monitoringEnabled Is monitoring currently enabled on the device
  * @param monitorState The device's current state in the data monitoring system.
  */
case class DeviceStatus(deviceId: String, monitoringEnabled: Boolean, monitorState: String)

case class ParameterValue(value: String) extends com.daldatix.apidata.InputValidator

final case class BulkAddDevice(successes: Seq[ParameterizedDevice], failures: Seq[String]) extends com.daldatix.apidata.InputValidator
