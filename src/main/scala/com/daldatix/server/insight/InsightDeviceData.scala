/*
 * Builds insight records for devices: creation, deletion, monitoring status and a descriptive
 * record read from a tag map, where missing keys get defaults.
 */
package com.daldatix.server.insight

import com.daldatix.server.sensor.Manager
import com.daldatix.utils.common.insight.dto.device.{InsightDeviceDeletedData, InsightDeviceInformationData, InsightDeviceStatusData, InsightDeviceData => DtoInsightDeviceData}

import java.security.MessageDigest
import scala.util.Try

object InsightDeviceData {
  def created(id: String): DtoInsightDeviceData = {
    DtoInsightDeviceData(
      id = id,
      instanceId = Manager.getCustomerId,
      timestamp = System.currentTimeMillis()
    )
  }

  def deleted(id: String): InsightDeviceDeletedData = {
    InsightDeviceDeletedData(
      id = id,
      timestamp = System.currentTimeMillis()
    )
  }

  def statusChanged(id: String, monitored: Boolean): InsightDeviceStatusData = {
    InsightDeviceStatusData(
      id = id,
      monitored = monitored,
      timestamp = System.currentTimeMillis()
    )
  }

  def information(id: String, tags: Map[String, String]): InsightDeviceInformationData = {
    // A missing vs-count key or a non-integer value both end inside Try and give 0; for example
    // "3" gives count 3 and vsHost true, while "abc" gives count 0 and vsHost false.
    val vsCount = Try(tags("vs-count").toInt).getOrElse(0)
    // cluster id is sent only as a SHA-256 hex digest, and only when a vendor is known
    val clusterId =
      tags.get("vendor").flatMap(vendor => {
        tags.get("cluster-id").map(clusterIdValue => {
          // The 32-byte digest is printed as uppercase two-digit hex, a 64-character string, from
          // the value's bytes in the platform default charset; with cluster-id present but vendor
          // absent the result is None, sent as NONE.
          MessageDigest.getInstance("SHA-256")
            .digest(clusterIdValue.getBytes).map("%02X".format(_)).mkString
        })
      })

    InsightDeviceInformationData(
      id = id,
      vendor = tags.getOrElse("vendor", ""),
      model = tags.getOrElse("model", ""),
      osName = tags.getOrElse("os.name", ""),
      osVersion = tags.getOrElse("os.version", ""),
      vsHost = vsCount > 0,
      count = vsCount,
      chassis = tags.getOrElse("chassis", "false").toBoolean,
      clusterId = clusterId.getOrElse("NONE"),
      timestamp = System.currentTimeMillis(),
      instanceId = Manager.getCustomerId,
      hotfix = tags.getOrElse("hotfix-jumbo-take", "")
    )
  }
}
