/*
 * Exposes one query: the uids of monitorable devices, as strings.
 */
package com.daldatix.server.common.data

trait DevicesDao {
	def getMonitorableDeviceUids: Seq[String]
}
