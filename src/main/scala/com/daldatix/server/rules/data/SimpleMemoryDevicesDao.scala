/*
 * Holds device IDs with a monitored flag in a mutable map; updateDevice replaces earlier flags,
 * and only IDs flagged true count as monitorable.
 */
package com.daldatix.server.rules.data

import com.daldatix.server.common.data.DevicesDao

class SimpleMemoryDevicesDao extends DevicesDao {

  private val store = scala.collection.mutable.Map.empty[String, Boolean]

  def clear(): Unit = {
    store.clear()
  }

  def updateDevice(deviceId: String, monitored: Boolean): Unit = store.put(deviceId, monitored)

  override def getMonitorableDeviceUids: Seq[String] = store.filter(_._2).keys.toSeq
}
