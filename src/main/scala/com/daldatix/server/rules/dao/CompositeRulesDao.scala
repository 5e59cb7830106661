/*
 * Presents one rules store over rule definitions, disable state, last-updated tracking and
 * exclusions by forwarding each call to the matching injected DAO. Only create adds behaviour:
 * after the base DAO stores the rule, it makes sure the rule has a global configuration set.
 * Methods with an implicit DBSession leave that session in implicit scope, so the delegate joins
 * the caller's transaction. Where no session is given, the methods that default it fall back to
 * AutoSession.
 */
package com.daldatix.server.rules.dao

import com.daldatix.server.rules.Rule
import com.daldatix.server.rules.config.ConfigurationSetService
import com.daldatix.server.rules.dao.RulesLastUpdatedDao.RuleLastUpdatedData
import com.daldatix.server.rules.dao.CompositeRulesDao._
import com.daldatix.server.rules.dao.RulesDisableDao.RuleDisableData
import scalikejdbc.{AutoSession, DBSession}

/**
 * A [[com.daldatix.server.rules.dao.RulesDao]] that internally relies
 * on other DAOs, so it can hold all relevant functionality for managing rules.
 *
 */
class CompositeRulesDao(baseDao: RulesDao, disableDao: RulesDisableDao, rulesLastUpdatedDao: RulesLastUpdatedDao, ruleExclusionsDao: RulesExclusionsDao, configurationSetService: ConfigurationSetService)
  extends RulesDao with RulesDisableDao with RulesLastUpdatedDao with RulesExclusionsDao {
  override def create(rule: Rule): Unit = {
    baseDao.create(rule)

    // The metadata name acts as the rule id here, the same key InMemoryRulesDao stores rules
    // under.
    val ruleId = rule.metadata.name

    // The lookup keeps a repeated create of the same rule from adding a second global set. Because
    // the base create runs first, an exception there stops the method before any configuration set
    // is made.
    configurationSetService.getGlobalOfRule(ruleId) match {
      // Example: creating rule "cpu" with no global set calls create("Global Configuration",
      // "cpu", isGlobal = true).
      case None => configurationSetService.create(GLOBAL_SET_DEFAULT_NAME, ruleId, isGlobal = true)
      case Some(_) => //nop
    }
  }

  override def get(id: String): Option[Rule] = {
    baseDao.get(id)
  }

  override def getAll(): Seq[Rule] = {
    baseDao.getAll()
  }

  override def getRulesLastUpdatedData()(implicit session: DBSession = AutoSession): Map[String, RuleLastUpdatedData] = {
    rulesLastUpdatedDao.getRulesLastUpdatedData()
  }

  override def updateLastUpdatedAt(rule: String)(implicit session: DBSession = AutoSession): Unit = {
    rulesLastUpdatedDao.updateLastUpdatedAt(rule)
  }

  override def getDisabledRules()(implicit session: DBSession = AutoSession): Set[String] = {
    disableDao.getDisabledRules()
  }

  override def getDisabledRulesData()(implicit session: DBSession = AutoSession): Map[String, RuleDisableData] = {
    disableDao.getDisabledRulesData()
  }

  override def getDisabledDevices(ruleId: String)(implicit session: DBSession = AutoSession): Set[String] = {
    disableDao.getDisabledDevices(ruleId)
  }

  override def markDisabled(id: String)(implicit session: DBSession = AutoSession): Boolean = {
    disableDao.markDisabled(id)
  }

  override def markEnabled(id: String)(implicit session: DBSession = AutoSession): Boolean = {
    disableDao.markEnabled(id)
  }

  /**
   * Unlike the read methods, this session has no AutoSession default, so callers must have one in
   * implicit scope. The same holds for the label and exclusion methods below.
   */
  override def addDisabledLabel(ruleId: String, labelId: Long)(implicit session: DBSession): Boolean = {
    disableDao.addDisabledLabel(ruleId, labelId)
  }

  /**
   * Clears only the base rule definitions. Disable data, exclusions, last-updated records and
   * configuration sets kept by the other DAOs stay as they are.
   */
  override def deleteAll(): Unit = {
    baseDao.deleteAll()
  }

  override def removeDisabledLabel(ruleId: String, labelId: Long)(implicit session: DBSession): Boolean = {
    disableDao.removeDisabledLabel(ruleId, labelId)
  }

  override def getExclusions(ruleName: String)(implicit session: DBSession): Seq[IssueItemExclusionsEntity] = {
    ruleExclusionsDao.getExclusions(ruleName)
  }

  override def createExclusion(ruleName: String, pattern: String, labels: List[Long])(implicit session: DBSession): Long = {
    ruleExclusionsDao.createExclusion(ruleName, pattern, labels)
  }

  override def deleteExclusion(ruleName: String, exclusionId: Long)(implicit session: DBSession): Boolean = {
    ruleExclusionsDao.deleteExclusion(ruleName, exclusionId)
  }

  override def getExclusion(ruleName: String, exclusionId: Long)(implicit session: DBSession): Option[IssueItemExclusionsEntity] = {
    ruleExclusionsDao.getExclusion(ruleName, exclusionId)
  }

  override def addMappings(ruleName: String, exclusionId: Long, labels: List[Long])(implicit session: DBSession): Boolean = {
    ruleExclusionsDao.addMappings(ruleName, exclusionId, labels)
  }

  override def removeMappings(ruleName: String, exclusionId: Long, labels: List[Long])(implicit session: DBSession): Boolean = {
    ruleExclusionsDao.removeMappings(ruleName, exclusionId, labels)
  }

  override def renamePattern(ruleName: String, exclusionId: Long, pattern: String)(implicit session: DBSession): Boolean = {
    ruleExclusionsDao.renamePattern(ruleName, exclusionId, pattern)
  }
}

object CompositeRulesDao {
  /**
   * The name given to the global configuration set that create makes for a new rule.
   */
  private[dao] val GLOBAL_SET_DEFAULT_NAME = "Global Configuration"
}
