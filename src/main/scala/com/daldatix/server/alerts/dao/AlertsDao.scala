/*
 * Declares the persistence contract for alerts, their items, notes, evidence and statuses, without
 * an implementation. Every method takes an implicit scalikejdbc DBSession that defaults to
 * AutoSession. Passing one explicit session lets a caller group several calls, such as a create
 * followed by saveAlertBlock, into one transaction. Alerts are mostly addressed by a string id,
 * while the evidence lookups take a UUID and findByAlertId takes an Int.
 */
package com.daldatix.server.alerts.dao

import java.util.UUID

import com.daldatix.server.common.AlertEvidence
import com.daldatix.server.common.data.MetricTags
import com.daldatix.server.sensor.models.managementprocess.alerts.dto._
import com.daldatix.server.sensor.models.managementprocess.alerts.{AlertBlock, AlertQuery}
import com.daldatix.timeseriesstore.db.BaseDataPoints
import com.daldatix.utils.common.rest.PageResult
import org.joda.time.DateTime
import scalikejdbc.{AutoSession, DBSession}

trait AlertsDao {

  /**
   * Gets both the alert and metric data points grouped by MetricTags, and returns an AlertModel
   * rather than Unit, so callers should use the returned model.
   */
  def create(alert: AlertModel, metrics: Map[MetricTags, Seq[BaseDataPoints]])(implicit session: DBSession = AutoSession): AlertModel

  def findAll()(implicit session: DBSession = AutoSession): List[AlertModel]

  def findByAlertUuid(id: String)(implicit session: DBSession = AutoSession): Option[AlertModel]

  def findByAlertId(alertId: Int)(implicit session: DBSession = AutoSession): Option[AlertModel]

  /**
   * Returns at most one alert for the query, while searchAlerts returns a list and countAlerts
   * returns only a number for the same AlertQuery type.
   */
  def searchFullAlert(searchQuery: AlertQuery)(implicit session: DBSession = AutoSession): Option[AlertModel]

  def searchAlerts(searchQuery: AlertQuery)(implicit session: DBSession = AutoSession): List[AlertModel]

  def countAlerts(searchQuery: AlertQuery)(implicit session: DBSession = AutoSession): Int

  /**
   * Wraps matching alerts in a PageResult, so one AlertQuery drives listing, counting and paging
   * alike.
   */
  def findAlertPageResult(searchQuery: AlertQuery)(implicit session: DBSession = AutoSession): PageResult[AlertModel]

  /**
   * Returns counts keyed by string, and the device id filter defaults to None when omitted.
   */
  def countActiveAlerts(deviceIds: Option[Set[String]] = None)(implicit session: DBSession = AutoSession): Map[String, Int]

  /**
   * Uses procedure syntax, so it and the other setters declared without a result type return Unit.
   */
  def delete(alertId: String)(implicit session: DBSession = AutoSession)

  def saveAlertBlock(alertId: String, block: AlertBlock, metrics: Map[MetricTags, Seq[BaseDataPoints]])(implicit session: DBSession = AutoSession)

  def revalidateAlert(alertId: String, timestamp: DateTime)(implicit session: DBSession = AutoSession)

  def setAlertAckStatus(alertId: String, acked: Boolean)(implicit session: DBSession = AutoSession)

  /**
   * Works on many alert ids at once and returns an Int, unlike the single-alert setAlertAckStatus,
   * which returns Unit.
   */
  def setAcknowledgedForAlerts(ids: Seq[String], acked: Boolean)(implicit session: DBSession = AutoSession): Int

  /**
   * Returns an Option of the alert model after item acknowledgement changes, so callers can read
   * the updated state.
   */
  def setAlertItemsAckStatus(alertId: String, alertItemIds: Seq[String], acked: Boolean)(implicit session: DBSession = AutoSession): Option[AlertModel]

  def setAlertResolutionStatus(
    alertId: String,
    evaluationTime: Long,
    isResolved: Boolean)(implicit session: DBSession = AutoSession)

  /**
   * autoResolveAlert defaults to true, so callers that leave it out pass true.
   */
  def setAlertItemResolutionStatus(
    alertId: String,
    itemId: String,
    isResolved: Boolean,
    autoResolveAlert: Boolean = true)(implicit session: DBSession = AutoSession)

  /**
   * Returns Option[AlertNote], so callers must handle the case where no note comes back.
   */
  def appendNote(alertId: String, noteCode: AlertNote)(implicit session: DBSession = AutoSession): Option[AlertNote]

  def appendNoteByAlertEvent(alertId: String, alertEvent: AlertEvent)(implicit session: DBSession = AutoSession): Option[AlertNote]

  def setAlertUpdated(alertId: String, timestamp: DateTime)(implicit session: DBSession = AutoSession)

  def setAlertCooldownTime(alertId: String, timestamp: DateTime)(implicit session: DBSession = AutoSession)

  def clearAlertCooldownTime(alertId: String, timestamp: DateTime)(implicit session: DBSession = AutoSession)

  def findAlertsStatistics(devicesIds: Seq[String])(implicit session: DBSession = AutoSession): Map[String, Map[String, Int]]

  def addEvidence(alertId: String, evidence: AlertEvidence, metrics: Map[MetricTags, Seq[BaseDataPoints]])(implicit session: DBSession = AutoSession)

  def setAlertItemCooldownTime(alertId: String, itemId: String, timestamp: DateTime)(implicit session: DBSession = AutoSession)

  def clearAlertItemCooldownTime(alertId: String, itemId: String, timestamp: DateTime)(implicit session: DBSession = AutoSession)

  def setSeverity(alertId: String, alertSeverity: AlertSeverity)(implicit session: DBSession = AutoSession)

  def setAssignedUserId(alertId: String, userId: String)(implicit session: DBSession = AutoSession)

  def countAlertNotes(alertId: String)(implicit session: DBSession = AutoSession): Int

  def deleteAlertNotesOlderThanTimestamp(alertId: String, timestamp: Long)(implicit session: DBSession = AutoSession)

  /**
   * The descending flag sets the order and limit caps how many notes come back.
   */
  def findAlertNotesByAlertId(alertId: String, descending: Boolean, limit: Int)(implicit session: DBSession = AutoSession): List[AlertNote]

  def setEarlySymptom(alertId: String, earlySymptom: Boolean)(implicit session: DBSession = AutoSession)

  def getAlertEvidence(uuid: UUID)(implicit session: DBSession = AutoSession): List[AlertEvidenceEntity]

  def getAlertItemEvidence(uuid: UUID)(implicit session: DBSession = AutoSession): List[AlertItemEvidenceEntity]

  def isResolved(alertId: String)(implicit session: DBSession = AutoSession): Boolean

  /**
   * Groups the result as a map from each AlertEntity to its item entities, limited to the given
   * rule name and device ids.
   */
  def findByRuleNameAndDevice(ruleName: String, deviceIds: Set[String])(implicit session: DBSession = AutoSession): Map[AlertEntity,Seq[AlertItemEntity]]
}
