/*
 * Declares storage operations for aggregated issues: creating them with attributes and alert ids,
 * linking further alerts, marking them resolved, and looking them up by id, attributes or alert,
 * plus reading the aggregation rules. Each method takes an implicit scalikejdbc session that
 * defaults to AutoSession, so callers can run several calls inside one transaction by passing
 * their own session.
 */
package com.daldatix.server.aggregatedissues.dao

import com.daldatix.apidata.issue.{ AggregatedIssue, RuleForAggregation }
import org.joda.time.DateTime
import scalikejdbc.{ AutoSession, DBSession }

trait AggregatedIssuesDao {
  /**
   * The id and both timestamps are optional, and alerts defaults to empty. The result is an
   * Option, so callers must handle an absent issue.
   */
  def create(id: Option[String], name: String, attributes: Map[String, String], createdAt: Option[DateTime],
    updatedAt: Option[DateTime], resolved: Boolean, alerts: Seq[String] = Seq.empty)(implicit session: DBSession = AutoSession): Option[AggregatedIssue]

  def associateAlert(id: String, alertId: String)(implicit session: DBSession = AutoSession): Unit

  def resolve(id: String)(implicit session: DBSession = AutoSession): Option[AggregatedIssue]

  def findAll()(implicit session: DBSession = AutoSession): Seq[AggregatedIssue]

  def findByIds(ids: String*)(implicit session: DBSession = AutoSession): Seq[AggregatedIssue]

  def findById(id: String)(implicit session: DBSession = AutoSession): Option[AggregatedIssue]

  def findByAttributes(attributes: Map[String, String])(implicit session: DBSession = AutoSession): Seq[AggregatedIssue]

  def findByAlert(alertIds: Seq[String])(implicit session: DBSession = AutoSession): Seq[AggregatedIssue]

  def findAllRulesForAggregation()(implicit session: DBSession = AutoSession): Seq[RuleForAggregation]
}
