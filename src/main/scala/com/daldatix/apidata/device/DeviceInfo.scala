/*
 * Models a device as an id, display name, address, typed parameters and string tags, and checks
 * whether given tag pairs or tag keys are all present. ExtendedDeviceInfo pairs a SimpleDevice
 * with alert counts and monitoring details. ConnectionType enumerates connection kinds, with Http
 * and Https grouped so that they can be picked from a protocol string.
 */
package com.daldatix.apidata.device

import com.daldatix.apidata.device.ConnectionType.HttpConnectionType

case class DeviceInfo(deviceId: String, name: String, ipAddress: String, parameters: Map[String, DeviceParameter[_]], tags: Map[String, String] = Map.empty) {
  require(deviceId != null, "device id may not be null")
  require(ipAddress != null, "ip address may not be null")

  def this(deviceId: String, name: String, ipAddress: String) =
    this(deviceId, name, ipAddress, Map.empty, Map.empty)

  def containsAttributes(attributes: (String, String)*): Boolean = {
    // True only if every given key-value pair matches an entry in tags; no pairs yields true. With
    // tags a->1, asking for (a,1) and (b,2) gives false.
    attributes.foldLeft(true)((r, kv) => tags.exists(_ == kv) && r)
  }

  def containsAttributeKeys(attributeKeys: String*): Boolean = {
    // True only if every given key exists in tags, whatever its value; no keys yields true.
    attributeKeys.foldLeft(true)((r, k) => tags.contains(k) && r)
  }

  def fullName: String = {
    s"$name($ipAddress)"
  }
}

case class ExtendedDeviceInfo(
                             device: SimpleDevice,
                             deviceAlertsStatistics: Map[String, Int],
                             isMonitored: Boolean,
                             monitoringCommands: Option[Set[String]] = None
                             )

sealed trait ConnectionType {
  val name: String
}

object ConnectionType {
  sealed trait HttpConnectionType extends ConnectionType
  case object SnmpConnection extends ConnectionType { override val name = "Snmp" }
  case object SshConnection extends ConnectionType { override val name = "Ssh" }
  case object HttpConnection extends HttpConnectionType { override val name = "Http" }
  case object HttpsConnection extends HttpConnectionType { override val name = "Https" }
  case object ScpConnection extends ConnectionType { override val name = "Scp" }

  val values = Set(SnmpConnection, SshConnection, HttpConnection, HttpsConnection, ScpConnection)
}

object HttpConnectionType {
  def apply(protocol: String): HttpConnectionType = {
    import ConnectionType._

    // Matching is exact and case-sensitive, so "HTTP" or any other string throws a MatchError.
    protocol match {
      case "http" => HttpConnection
      case "https" => HttpsConnection
    }
  }
}
