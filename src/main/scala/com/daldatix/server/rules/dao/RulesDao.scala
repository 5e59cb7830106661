/*
 * Declares storage contracts for rules and their per-rule state: the rules themselves, disable
 * flags and labels, last-update times, and pattern exclusions tied to label ids. Only signatures
 * are given, so every query lives in implementing classes. All traits except RulesDao take an
 * implicit scalikejdbc DBSession that defaults to AutoSession. A caller can pass one explicit
 * session to run several calls in a single transaction, or omit it and let each call run alone.
 */
package com.daldatix.server.rules.dao

import com.daldatix.server.rules.Rule
import com.daldatix.server.rules.dao.RulesDisableDao.RuleDisableData
import com.daldatix.server.rules.dao.RulesLastUpdatedDao.RuleLastUpdatedData
import org.joda.time.DateTime
import scalikejdbc.{AutoSession, DBSession}

/**
 * These methods take no session parameter, so they cannot join a caller's transaction through this
 * signature.
 */
trait RulesDao {
	def create(rule: Rule): Unit

	def get(id: String): Option[Rule]

	def getAll(): Seq[Rule]

	def deleteAll(): Unit
}

object RulesDisableDao {

	/**
	 * Holds a rule id, its disabled label ids and a flag for whether the whole rule is disabled;
	 * getDisabledRulesData returns these keyed by rule id.
	 */
	case class RuleDisableData(id: String, labels: Seq[Long], isEntireDisabled: Boolean)

}

trait RulesDisableDao {

	def getDisabledRules()(implicit session: DBSession = AutoSession): Set[String]

	def getDisabledRulesData()(implicit session: DBSession = AutoSession): Map[String, RuleDisableData]

	def getDisabledDevices(ruleId: String)(implicit session: DBSession = AutoSession): Set[String]

	def markDisabled(id: String)(implicit session: DBSession = AutoSession): Boolean

	def markEnabled(id: String)(implicit session: DBSession = AutoSession): Boolean

	def addDisabledLabel(ruleId: String, labelId: Long)(implicit session: DBSession = AutoSession): Boolean

	def removeDisabledLabel(ruleId: String, labelId: Long)(implicit session: DBSession = AutoSession): Boolean
}

object RulesLastUpdatedDao {

	/**
	 * Pairs a rule name with its last update time; getRulesLastUpdatedData returns these keyed by
	 * the rule string.
	 */
	case class RuleLastUpdatedData(rule: String, lastUpdatedAt: DateTime)

}

trait RulesLastUpdatedDao {

	def getRulesLastUpdatedData()(implicit session: DBSession = AutoSession): Map[String, RuleLastUpdatedData]

	def updateLastUpdatedAt(rule: String)(implicit session: DBSession = AutoSession): Unit
}

trait RulesExclusionsDao {
	def getExclusions(ruleName: String)
		(implicit session: DBSession = AutoSession): Seq[IssueItemExclusionsEntity]

	def createExclusion(ruleName: String, pattern: String, labels: List[Long])
		(implicit session: DBSession = AutoSession): Long

	def deleteExclusion(ruleName: String, exclusionId: Long)(implicit session: DBSession = AutoSession): Boolean

	def getExclusion(ruleName: String, exclusionId: Long)
		(implicit session: DBSession = AutoSession): Option[IssueItemExclusionsEntity]

	def addMappings(ruleName: String, exclusionId: Long, labels: List[Long])
		(implicit session: DBSession = AutoSession): Boolean

	def removeMappings(ruleName: String, exclusionId: Long, labels: List[Long])
		(implicit session: DBSession = AutoSession): Boolean

	def renamePattern(ruleName: String, exclusionId: Long, pattern: String)
		(implicit session: DBSession = AutoSession): Boolean
}
