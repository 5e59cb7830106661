/*
 * Defines an error value that carries the device for which no collector fit.
 */
package com.daldatix.server.collector

import com.daldatix.apidata.device.DeviceInfo

object CollectorErrors {

	case class NoSuitableCollectorFound(deviceInfo: DeviceInfo)

}
