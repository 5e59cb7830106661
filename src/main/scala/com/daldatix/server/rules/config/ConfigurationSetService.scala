/*
 * Wraps a ConfigurationSetDao and appends an insight event to the InsightsLogger for creates,
 * label changes, deletes and some parameter writes. Reads, renames, timestamp updates and
 * custom-instruction changes go straight to the DAO without logging. Each logged mutation calls
 * the DAO first and logs only when it returns true, so a rejected write leaves no event. No
 * DBSession is in implicit scope here, so every DAO call uses its default AutoSession, and the
 * write and the log append are not tied together.
 */
package com.daldatix.server.rules.config

import com.daldatix.server.common.ParameterValue
import com.daldatix.server.insight.InsightConfigurationSetData
import com.daldatix.server.rules.config.dao.ConfigurationSetDao
import com.daldatix.utils.common.insight.InsightsLogger

import scala.util.Try

class ConfigurationSetService(dao: ConfigurationSetDao, insightLogger: InsightsLogger) {

  /**
   * Logs creation with the id the DAO returned, with no success check; a DataException from the
   * DAO propagates before anything is logged.
   */
  def create(name: String, rule: String, isGlobal: Boolean): Long = {
    val configSetId = dao.create(name, rule, isGlobal)

    insightLogger.append(InsightConfigurationSetData.created(configSetId, rule))

    configSetId
  }

  def updateUpdatedAt(id: Long) = dao.updateUpdatedAt(id)

  def get(id: Long) = dao.get(id)

  def getAll() = dao.getAll()

  def getAllOfRule(rule: String, onlyModified: Boolean) = dao.getAllOfRule(rule, onlyModified)

  def getSpecificsOfRule(rule: String) = dao.getSpecificsOfRule(rule)

  def getGlobalOfRule(rule: String) = dao.getGlobalOfRule(rule)

  def getFirstConfig(rule: String) = dao.getFirstConfig(rule)

  def rename(id: Long, newName: String) = dao.rename(id, newName)

  def associateLabel(configurationSetId: Long, labelId: Long): Boolean = {

    val retval = dao.associateLabel(configurationSetId, labelId)

    if (retval) {
      insightLogger.append(InsightConfigurationSetData.labelAssociated(configurationSetId, labelId))
    }

    retval
  }

  def disassociateLabel(configurationSetId: Long, labelId: Long): Boolean = {
    val retval = dao.disassociateLabel(configurationSetId, labelId)

    if (retval) {
      insightLogger.append(InsightConfigurationSetData.labelDisassociated(configurationSetId, labelId))
    }

    retval
  }

  def delete(id: Long) = {
    val retval = dao.delete(id)
    if (retval) {
      insightLogger.append(InsightConfigurationSetData.deleted(id))
    }

    retval
  }

  /* parameters */

  def setParameter(configurationSetId: Long, parameterName: String, newValue: ParameterValue) = {
    val retval = dao.setParameter(configurationSetId, parameterName, newValue)

    // Both conditions must hold: a stored but non-numeric value produces no event, and the event
    // carries the value's string form rather than the typed value.
    if (retval && canLog(parameterName, newValue)) {
      insightLogger.append(InsightConfigurationSetData.parameterCreated(configurationSetId, parameterName, newValue.asString))
    }

    retval
  }

  def deleteParameter(configurationSetId: Long, parameterName: String) = {
    val retval = dao.deleteParameter(configurationSetId, parameterName)

    if (retval)
      logParameterDeleted(configurationSetId, parameterName)

    retval
  }

  def deleteAllParameters(configurationSetId: Long) = {
    // Reads the set before deleting so its parameter names are still known afterwards, giving one
    // deletion event per parameter; if the set is not found, the delete still runs but nothing is
    // logged.
    dao.get(configurationSetId) match {
      case Some(config) =>
        val retval = dao.deleteAllParameters(configurationSetId)
        if (retval) {
          config.parameters.foreach(param => logParameterDeleted(configurationSetId, param._1))
        }

        retval
      case None => dao.deleteAllParameters(configurationSetId)
    }
  }

  /* custom instructions */

  def setCustomInstructions(configurationSetId: Long, newCustomInstructions: String) = dao.setCustomInstructions(configurationSetId, newCustomInstructions)

  def deleteCustomInstructions(configurationSetId: Long) = dao.deleteCustomInstructions(configurationSetId)

  /* helpers */

  private def logParameterDeleted(configurationSetId: Long, parameterName: String) = {
    insightLogger.append(InsightConfigurationSetData.parameterDeleted(configurationSetId, parameterName))
  }

  // only numeric parameter values are reported
  private def canLog(parameterName: String, newValue: ParameterValue): Boolean =
    // Try turns any exception from asLong or asDouble into false, and the value counts as numeric
    // if either succeeds; the parameter name is not consulted.
    Try(newValue.asLong).isSuccess || Try(newValue.asDouble).isSuccess
}
