/*
 * Applies a partial update to a ParameterizedDevice: each field left as None keeps the device's
 * current value, and the disable type is recomputed from the requested monitoring flag and disable
 * type.
 */
package com.daldatix.apidata.device

import java.net.InetAddress

import com.daldatix.apidata.InputValidator
import com.daldatix.apidata.device.DisableType.DisableType

case class DevicePatch(name: Option[String] = None,
                        ipAddress: Option[String] = None,
                        monitoringEnabled: Option[Boolean] = None,
                        disableType: Option[DisableType] = None) extends InputValidator {

  // Disabling monitoring without an explicit disable type counts as a manual disable;
  // enabling it clears the disable type, and leaving it unset keeps the old one.
  def getDisableType(opMonitoringEnabled: Option[Boolean], opDisableType: Option[DisableType.DisableType], oldDisableType: Option[DisableType.DisableType]): Option[DisableType.DisableType] = {
    (opMonitoringEnabled, opDisableType) match {
      // Any requested disable type is ignored here when monitoringEnabled is absent.
      case (None, _) => oldDisableType
      case (Some(false), None) => Some(DisableType.MANUAL)
      case (Some(false), anyDisableType) => anyDisableType
      case (Some(true), _) => None
    }
  }

  def patch(device: ParameterizedDevice): ParameterizedDevice = {
    val newName = name.getOrElse(device.name)
    // getByName accepts a literal address or a host name, and throws UnknownHostException if the
    // name cannot be resolved.
    val newIpAddress: InetAddress = ipAddress.map(ip => InetAddress.getByName(ip)).getOrElse(device.ipAddress)
    val newMonitoringEnabled = if (monitoringEnabled.isDefined) monitoringEnabled.get else device.monitoringEnabled
    // The patch's own flag is passed, not newMonitoringEnabled, so the None case keeps the old
    // disable type.
    val newDisableType = getDisableType(monitoringEnabled, disableType, device.disableType)
    // copy leaves every other field of the device unchanged.
    device.copy(name = newName, ipAddress = newIpAddress,
      monitoringEnabled = newMonitoringEnabled, disableType = newDisableType)
  }
}
