/*
 * Builds insight records for labels and their links to devices, each stamped with the current
 * epoch milliseconds.
 */
package com.daldatix.server.insight

import com.daldatix.server.sensor.Manager
import com.daldatix.utils.common.insight.dto.label.{InsightLabelAssociationData, InsightLabelCreatedData, InsightLabelDeletedData, InsightLabelDisassociationData}

object InsightLabelData {
  def created(id: Long) = {
    InsightLabelCreatedData(
      id = id,
      instanceId = Manager.getCustomerId,
      timestamp = System.currentTimeMillis()
    )
  }

  def deleted(id: Long) = {
    InsightLabelDeletedData(
      id = id,
      instanceId = Manager.getCustomerId,
      timestamp = System.currentTimeMillis()
    )
  }

  /**
   * Association records name the label by id and the device by its string id but, unlike created
   * and deleted, carry no customer instance id.
   */
  def associate(labelId: Long, deviceId: String) = {
    InsightLabelAssociationData(
      id = labelId,
      deviceId = deviceId,
      timestamp = System.currentTimeMillis()
    )
  }

  def disassociate(labelId: Long, deviceId: String) = {
    InsightLabelDisassociationData(
      id = labelId,
      deviceId = deviceId,
      timestamp = System.currentTimeMillis()
    )
  }
}
