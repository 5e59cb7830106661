/*
 * Builds insight records for configuration-set changes: the set itself, its label links and its
 * named parameters. Every builder puts the customer id from Manager.getCustomerId first and the
 * current epoch milliseconds last, so the records share that shape and differ only in the ids and
 * names in between.
 */
package com.daldatix.server.insight

import com.daldatix.server.sensor.Manager
import com.daldatix.utils.common.insight.dto.{InsightConfigurationSetData => DtoInsightConfigurationSetData, _}

object InsightConfigurationSetData {

  def created(id: Long, ruleName: String): DtoInsightConfigurationSetData = {
    DtoInsightConfigurationSetData(Manager.getCustomerId, id, ruleName, System.currentTimeMillis())
  }

  def deleted(id: Long): InsightConfigurationSetDeletedData = {
    InsightConfigurationSetDeletedData(Manager.getCustomerId, id, System.currentTimeMillis())
  }

  def labelAssociated(configId: Long, labelId: Long): InsightConfigurationSetLabelData = {
    InsightConfigurationSetLabelData(Manager.getCustomerId, configId, labelId, System.currentTimeMillis())
  }

  def labelDisassociated(configId: Long, labelId: Long): InsightConfigurationSetLabelDeletedData = {
    InsightConfigurationSetLabelDeletedData(Manager.getCustomerId, configId, labelId, System.currentTimeMillis())
  }

  /**
   * Parameter creation sends both name and value; deletion identifies the parameter by set id and
   * name alone.
   */
  def parameterCreated(id: Long, name: String, value: String): InsightConfigurationSetParameterData = {
    InsightConfigurationSetParameterData(Manager.getCustomerId, id, name, value, System.currentTimeMillis())
  }

  def parameterDeleted(id: Long, name: String): InsightConfigurationSetParameterDeletedData = {
    InsightConfigurationSetParameterDeletedData(Manager.getCustomerId, id, name, System.currentTimeMillis())
  }

}
