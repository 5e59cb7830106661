/*
 * Declares the persistence contract for rule configuration sets: creating, reading, renaming and
 * deleting them, plus their parameters, labels and custom instructions. Every method takes an
 * implicit scalikejdbc DBSession that defaults to AutoSession, so a caller with no session in
 * scope gets one per call, while a caller can pass one session to several calls so they share it.
 * Mutations report their outcome as a Boolean; those annotated with DataException may throw it
 * instead of returning.
 */
package com.daldatix.server.rules.config.dao

import com.daldatix.server.common.data.DataException
import com.daldatix.server.common.{GlobalRuleConfigurationSet, ParameterValue, RuleConfigurationSet, SpecificRuleConfigurationSet}
import scalikejdbc.{AutoSession, DBSession}

trait ConfigurationSetDao {

  @throws[DataException]
  def create(name: String, rule: String, isGlobal: Boolean)(implicit session: DBSession = AutoSession): Long

  @throws[DataException]
  def updateUpdatedAt(configurationSetId: Long)(implicit session: DBSession = AutoSession): Boolean

  /**
   * Returns None when no set has this id; the other single-set lookups likewise return Option.
   */
  def get(id: Long)(implicit session: DBSession = AutoSession): Option[RuleConfigurationSet]

  /**
   * Collection queries return Sets, so equal entries collapse and callers cannot rely on any
   * ordering.
   */
  def getAll()(implicit session: DBSession = AutoSession): Set[RuleConfigurationSet]

  def getAllOfRule(rule: String, onlyModified: Boolean)(implicit session: DBSession = AutoSession): Set[RuleConfigurationSet]

  def getSpecificsOfRule(rule: String)(implicit session: DBSession = AutoSession): Set[SpecificRuleConfigurationSet]

  def getGlobalOfRule(rule: String)(implicit session: DBSession = AutoSession): Option[GlobalRuleConfigurationSet]

  def getFirstConfig(ruleName: String)(implicit session: DBSession = AutoSession): Option[RuleConfigurationSet]

  @throws[DataException]
  def setParameter(configurationSetId: Long, parameterName: String, newValue: ParameterValue)(implicit session: DBSession = AutoSession): Boolean

  @throws[DataException]
  def rename(id: Long, newName: String)(implicit session: DBSession = AutoSession): Boolean

  @throws[DataException]
  def associateLabel(configurationSetId: Long, labelId: Long)(implicit session: DBSession = AutoSession): Boolean

  def disassociateLabel(configurationSetId: Long, labelId: Long)(implicit session: DBSession = AutoSession): Boolean

  @throws[DataException]
  def setCustomInstructions(configurationSetId: Long, newCustomInstructions: String)(implicit session: DBSession = AutoSession): Boolean

  def delete(id: Long)(implicit session: DBSession = AutoSession): Boolean

  def deleteParameter(configurationSetId: Long, parameterName: String)(implicit session: DBSession = AutoSession): Boolean

  def deleteAllParameters(configurationSetId: Long)(implicit session: DBSession = AutoSession): Boolean

  def deleteCustomInstructions(configurationSetId: Long)(implicit session: DBSession = AutoSession): Boolean
}
