/*
 * Opens, updates, resolves, annotates and acknowledges alerts by delegating each state change to
 * the Alerter, then fans the returned AlertResult out to side effects. The events in that result
 * decide what follows: AlertCreated or AlertItemAdded triggers an automation job, AlertCreated
 * opens an aggregated issue, and AlertResolved resolves one. executeAndNotify then sends a
 * notification whose settings come from rule metadata and the configuration set. Because the
 * helpers inspect the Alerter's events, they must run after the Alerter call. Read paths go
 * straight to AlertsDao, and getIssueMetricsData turns stored evidence JSON into DataPoints
 * series.
 */
package com.daldatix.server.alerts

import java.util.UUID

import com.daldatix.apidata.server.models.Label
import com.daldatix.server.aggregatedissues.AggregatedIssueService
import com.daldatix.server.alerts.dao.{ AlertsDao, MetricDataType }
import com.daldatix.server.automation.AutomationService
import com.daldatix.server.common.{ AlertNotificationSettings, RuleConfigurationSet }
import com.daldatix.server.configuration.ConfigurationService.EarlySymptomConfig
import com.daldatix.server.devices.DeviceService
import com.daldatix.server.rules.config.ConfigurationSetService
import com.daldatix.server.rules.RuleMetadata
import com.daldatix.server.rules.dao.RulesDao
import com.daldatix.server.rules.manager.alerts.entities.{ EvaluatedAlert, RuleAlert, SystemAlert }
import com.daldatix.server.rules.manager.alerts.{ AlertResult, AlertSearchQueryBuilder, Alerter }
import com.daldatix.server.sensor.dal.query.{ Condition, QueryDSL }
import com.daldatix.server.sensor.models.managementprocess.alerts._
import com.daldatix.server.sensor.models.managementprocess.alerts.AlertSort.SortOrder
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.{ AlertEvent, AlertEventCode, AlertItem, AlertModel, AlertNote }
import com.daldatix.timeseriesstore.db.DataPoints
import com.daldatix.server.alerts.dao.MetricDataType._
import com.daldatix.utils.common.rest.PageResult
import com.typesafe.scalalogging.StrictLogging
import org.joda.time.DateTime
import scalikejdbc.{ AutoSession, DBSession }
import spray.json.{ JsNumber, _ }
import com.daldatix.server.api.jsoncommonformatters.JValueFormatter
import org.json4s.JsonAST

class AlertService(
    notifier: AlertNotifier,
    alerter: Alerter,
    alertsDao: AlertsDao,
    rulesDao: RulesDao,
    configurationSetService: ConfigurationSetService,
    automationService: AutomationService,
    deviceService: DeviceService,
    aggregatedIssueService: AggregatedIssueService,
    ruleExclusionsService: RuleExclusionsService
) extends StrictLogging with JValueFormatter {

  /**
   * func is by-name and is evaluated once, here in the match, so updateAlert's whole branching
   * block runs inside this call. None means the Alerter made no change, and nothing is sent.
   */
  private def executeAndNotify(func: => Option[AlertResult], metadata: Option[AlertMetadata], configurationSet: Option[RuleConfigurationSet]): Unit = func match {
    case Some(alertResult) => sendAlertNotification(metadata, configurationSet, alertResult)
    case _                 => ()
  }

  def openAlert(alert: EvaluatedAlert, metadata: AlertMetadata, configurationSet: Option[RuleConfigurationSet], evaluationTime: Long, enableCooldown: Boolean,
    updateOnly: Boolean, earlySymptomConfig: EarlySymptomConfig): Unit = {

    // Items are filtered through the rule exclusions before posting. If every item is excluded,
    // nothing is posted and the result is None. For example, with three items all matched by
    // exclusions, no automation, aggregated issue or notification follows. An alert with no items
    // is posted unfiltered.
    val result = if (alert.alertItems.nonEmpty) {
      val excluded = ruleExclusionsService.excludeIssueItems(alert).alertItems
      if (excluded.nonEmpty) {
        val filtered = alert.replaceAlertItems(excluded)
        alerter.postAlert(filtered, evaluationTime, updateOnly, enableCooldown, earlySymptomConfig)
      } else {
        None
      }
    } else {
      alerter.postAlert(alert, evaluationTime, updateOnly, enableCooldown, earlySymptomConfig)
    }

    // Both helpers look only at the events in result and do nothing on None; they receive the
    // unfiltered alert only for its device id and rule name.
    triggerAutomationJobIfNeeded(alert, result)
    openAggregatedIssuesIfNeeded(alert, result)

    executeAndNotify(result, Some(metadata), configurationSet)
  }

  /**
   * Unlike openAlert, this applies no exclusions and opens no aggregated issue. Because no
   * configuration set is passed, notification settings fall back to the metadata's default action.
   */
  def openAlertWithReplacingItems(alert: SystemAlert, metadata: AlertMetadata, deviceId: String, time: Long, earlySymptomConfig: EarlySymptomConfig): Unit = {

    val result = alerter.postAlertWithReplacingItems(alert, time, false, earlySymptomConfig)
    triggerAutomationJobIfNeeded(alert, result)
    executeAndNotify(result, Some(metadata), None)
  }

  def updateAlert(alert: RuleAlert, deviceId: String, metadata: AlertMetadata, configurationSet: Option[RuleConfigurationSet],
    evaluationTime: Long, enableCooldown: Boolean, earlySymptomConfig: EarlySymptomConfig): Unit = {
    executeAndNotify({
      // exclude the issue items from the payload
      val excluded = ruleExclusionsService.excludeIssueItems(alert)
      // Example: every remaining item is excluded and two items are resolved. The resolved items
      // are then recorded with the alert's own configurationSetId rather than the configurationSet
      // argument.
      if (excluded.alertItems.isEmpty && excluded.resolvedItems.nonEmpty) {
        // if we have no more issue items but have some resolved items
        val result = alerter.updateResolvedItems(excluded, evaluationTime, excluded.configurationSetId, metadata, enableCooldown)
        resolveAggregatedIssueIfNeeded(result)
        result
      } else if (excluded.alertItems.isEmpty) {
        // if we have no issue items and no resolved items
        val result = internalResolveAlertWithThreshold(deviceId, metadata, configurationSet, evaluationTime)
        resolveAggregatedIssueIfNeeded(result)
        result
      } else {
        // if we have any issue items
        val result = alerter.postAlert(excluded, evaluationTime, true, enableCooldown, earlySymptomConfig)
        triggerAutomationJobIfNeeded(excluded, result)
        result
      }
    }, Some(metadata), configurationSet)
  }

  /**
   * Inside the predicate, alert names each event, not the method's alert parameter. The vendor is
   * the device's vendor tag, or an empty string when the device or the tag is missing.
   */
  private def triggerAutomationJobIfNeeded(alert: EvaluatedAlert, result: Option[AlertResult]): Unit = {
    if (result.nonEmpty && result.get.alertEvents.exists { alert ⇒ alert.alertEventCode == AlertEventCode.AlertCreated || alert.alertEventCode == AlertEventCode.AlertItemAdded }) {
      // Get vendor of device
      val vendor = deviceService.findDeviceById(alert.deviceId).map(_.tags.getOrElse("vendor", "")).getOrElse("")
      automationService.triggerAutomationJob(result.get.alertId, alert.deviceId, alert.ruleUniqueName, vendor)
    }
  }

  /**
   * Fires only on AlertCreated; adding an item to an existing alert does not open an aggregated
   * issue.
   */
  def openAggregatedIssuesIfNeeded(alert: EvaluatedAlert, result: Option[AlertResult]): Unit = {
    if (result.nonEmpty && result.get.alertEvents.exists { alert ⇒ alert.alertEventCode == AlertEventCode.AlertCreated }) {
      aggregatedIssueService.handleNewAlertCreated(result.get.alertId, alert.deviceId, alert.ruleUniqueName)
    }
  }

  def resolveAggregatedIssueIfNeeded(result: Option[AlertResult]): Unit = {
    if (result.nonEmpty && result.get.alertEvents.exists { alert ⇒ alert.alertEventCode == AlertEventCode.AlertResolved }) {
      aggregatedIssueService.handleAlertResolved(result.get.alertId)
    }
  }

  /**
   * No threshold query is given, so resolution does not depend on the last revalidation time; the
   * caching and cooldown flags are passed straight through.
   */
  def resolveAlertOrEnterCooldown(deviceId: String, metadata: AlertMetadata, configuration: Option[RuleConfigurationSet], evaluationTime: Long,
    cacheIfResolved: Boolean, enableCooldown: Boolean) = {

    val result = alerter.resolveAlert(deviceId, metadata.name, evaluationTime, configuration.map(_.id), cacheIfResolved, None, enableCooldown)
    resolveAggregatedIssueIfNeeded(result)
    executeAndNotify(result, Some(metadata), configuration)
  }

  def resolveAlertWithThreshold(deviceId: String, alertMetadata: AlertMetadata, configurationSet: Option[RuleConfigurationSet], timestamp: Long)(implicit session: DBSession = AutoSession): Unit = {
    val result = internalResolveAlertWithThreshold(deviceId, alertMetadata, configurationSet, timestamp)
    resolveAggregatedIssueIfNeeded(result)
    executeAndNotify(result, Some(alertMetadata), configurationSet)
  }

  /**
   * Each device is resolved at its own current time, with caching on and cooldown off. Because no
   * metadata is passed, getAlertNotificationAction falls back to SYSLOG settings.
   */
  def resolveAlertByRuleAndDevices(configuration: RuleConfigurationSet, labeledDeviceIds: Set[String])(implicit session: DBSession = AutoSession): Unit = {
    labeledDeviceIds.foreach(deviceId => {
      val result = alerter.resolveAlert(deviceId, configuration.rule, System.currentTimeMillis(), Some(configuration.id), true, None, false)
      resolveAggregatedIssueIfNeeded(result)
      executeAndNotify(result, None, None)
    })
  }

  def resolveAndAcknowledgeAlert(deviceId: String, metadata: AlertMetadata, configurationSet: Option[RuleConfigurationSet], timestamp: Long)(implicit DBSession: DBSession = AutoSession): Unit = {
    val searchQuery = AlertSearchQueryBuilder.from(deviceId, metadata.name, configurationSet.map(_.id))
    // The full alert is looked up by device, rule name and optional configuration set id. If no
    // alert is found, the result is None and neither aggregated issues nor notifications are
    // touched.
    val alert = alertsDao.searchFullAlert(searchQuery)
    val result = if (alert.isDefined) {
      alerter.setAlertAsResolvedAndAcknowledged(alert.get, timestamp, false)
    } else None
    resolveAggregatedIssueIfNeeded(result)
    executeAndNotify(result, Some(metadata), configurationSet)
  }

  private def internalResolveAlertWithThreshold(deviceId: String, alertMetadata: AlertMetadata, configurationSet: Option[RuleConfigurationSet], timestamp: Long)(implicit DBSession: DBSession = AutoSession) = {
    // Example: with a timestamp of 10:00 and a 15-minute threshold, only alerts last revalidated
    // before 09:45 match the query and are resolved.
    val incidentTime = new DateTime(timestamp).minus(alerter.alertIncidentThreshold)
    val thresholdQuery = QueryDSL.dateTimeField(AlertField.LastRevalidatedDate) lessThan incidentTime
    alerter.resolveAlert(deviceId, alertMetadata.name, timestamp, configurationSet.map(_.id), false, Some(thresholdQuery), false)
  }

  def addNote(id: String, note: String, userId: Option[String]): Option[AlertModel] = {
    val time = System.currentTimeMillis()
    // Metadata and configuration are read before the note is appended. The notification is sent
    // only if the alert can be re-read, and the method returns None otherwise.
    val (metadata, config) = getConfigurationSetAndMetadata(id)
    val alertEvent = AlertEvent(AlertEventCode.ManualNoteAdded, time, Some(AlertNote(note, time, userId)))

    alerter.appendNoteToAlert(id, alertEvent)

    findAlertById(id).map(alert => {
      sendAlertNotification(
        metadata,
        config,
        AlertResult(id, Seq(alertEvent))
      )

      alert
    })
  }

  def setAcknowledgedForAlerts(alertIds: Seq[String], acked: Boolean)(implicit session: DBSession = AutoSession): Int = {
    // The returned count is the number of ids given, whatever each individual update returned.
    alertIds.map(setAlertAckStatus(_, acked)).size
  }

  /**
   * The notification goes out first, then the alert is re-read, so the returned model reflects the
   * new acknowledgement state.
   */
  def setAlertAckStatus(alertId: String, acked: Boolean)(implicit session: DBSession = AutoSession): Option[AlertModel] = {
    val (metadata, configuration) = getConfigurationSetAndMetadata(alertId)
    executeAndNotify(alerter.setAlertAckStatus(alertId, acked, System.currentTimeMillis()), metadata, configuration)
    findAlertById(alertId)
  }

  def setAssignedUserId(alertId: String, userId: String, userName: Option[String])(implicit session: DBSession = AutoSession): Option[AlertModel] = {
    // handle not assigned user
    val updatedUserId = if (userId.isEmpty) null else userId

    val (metadata, configuration) = getConfigurationSetAndMetadata(alertId)
    executeAndNotify(alerter.setAssignedUserId(alertId, updatedUserId, userName, System.currentTimeMillis()), metadata, configuration)
    findAlertById(alertId)
  }

  def setAlertItemAckStatus(alertId: String, alertItemId: String, acked: Boolean)(implicit session: DBSession = AutoSession): Option[AlertModel] = {
    val (metadata, configuration) = getConfigurationSetAndMetadata(alertId)
    val result = alerter.setAlertItemAckStatus(alertId, alertItemId, acked, System.currentTimeMillis())
    executeAndNotify(result, metadata, configuration)
    // None, so the route answers 404, when the alert doesn't hold the item.
    result.flatMap(_ => findAlertById(alertId)).flatMap(alert => {

      // Once every item is acknowledged, the whole alert is acknowledged as well. That sends a
      // second notification and re-reads the alert again. An alert with no items also satisfies
      // forall here.
      if (alert.alertItems.forall(_.getIsAcked()))
        setAlertAckStatus(alertId, true)
      else
        Some(alert)
    })
  }

  def findAlerts(searchQuery: AlertQuery): PageResult[AlertModel] = {
    alertsDao.findAlertPageResult(searchQuery)
  }

  /**
   * Search alerts.
   * @param searchCondition the search condition
   * @param pageNumber      a 1-based page offset
   * @param pageSize        number of entries to fetch
   * @param sort            field to sort by and sorting order
   * @return a page of alerts and the number of total query results
   */
  def findAlerts(searchCondition: Condition, pageNumber: Int = 1, pageSize: Int = AlertService.PAGE_SIZE,
    sort: AlertSort = AlertSort(AlertField.LastModifiedDate, SortOrder.DESCENDING)): PageResult[AlertModel] =
    // Page numbers are 1-based: page 3 with a page size of 100 gives offset 200, and page 1 gives
    // offset 0.
    findAlerts(new AlertQuery(searchCondition, pageSize, (pageNumber - 1) * pageSize, sort))

  def findAlertById(alertId: String): Option[AlertModel] = {
    alertsDao.findByAlertUuid(alertId)
  }

  def getAlertsStatistics(): Map[String, Int] = {
    alertsDao.countActiveAlerts()
  }

  def getAlertsStatistics(devicesIds: Set[String], labelIds: Set[Long]): Map[String, Int] = {
    // Devices reached through the labels are combined with the explicit ids before counting active
    // alerts.
    val totalDeviceIds = deviceService.findDevicesByLabelsAndDevices(labelIds, devicesIds, true).map(_.id)
    alertsDao.countActiveAlerts(Some(totalDeviceIds.toSet))
  }

  def getAlertsStatisticsByDevice(devicesIds: Seq[String]): Map[String, Map[String, Int]] = {
    alertsDao.findAlertsStatistics(devicesIds)
  }

  def getIssueMetricsData(issueId: String): IssueMetricsData = {
    // UUID.fromString throws IllegalArgumentException for a malformed id, before any DAO call.
    val alertUuid = UUID.fromString(issueId)

    val alertEvidences = alertsDao.getAlertEvidence(alertUuid)
    val alertItemsEvidences = alertsDao.getAlertItemEvidence(alertUuid)

    // Item-level evidence is grouped per item id; the resulting map does not fix the order of the
    // items.
    val groupedAlertItemEvidence = alertItemsEvidences.groupBy(_.itemId)
    val issueItemMetricsData = groupedAlertItemEvidence.map {
      case (issueItemId, evidences) ⇒
        IssueItemMetricsData(issueItemId, evidences.map { evidence ⇒
          // For double metrics each element maps by position, so gaps stay aligned with
          // startTimestamp and step. For example, [1, null, 3] becomes Some(1.0), None, Some(3.0).
          evidence.metricsType match {
            case `double` ⇒
              val dataPoints = evidence.metrics.elements.map {
                case JsNumber(value) ⇒ Some(value.toDouble)
                case _               ⇒ None
              }
              DataPoints[Double](evidence.tags, dataPoints, evidence.startTimestamp, evidence.step)
            case `complex` ⇒
              // Complex metrics are converted as a whole through spray-json into optional JSON
              // values, one per step, with nulls becoming None.
              val dataPoints = evidence.metrics.convertTo[Seq[Option[JsonAST.JValue]]]
              DataPoints[JsonAST.JValue](evidence.tags, dataPoints, evidence.startTimestamp, evidence.step)
          }
        })
    }
    // Alert-level evidence uses the same conversion as the item-level evidence, and the per-item
    // groups are attached alongside it as a sequence.
    IssueMetricsData(issueId, alertEvidences.map { evidence ⇒
      evidence.metricsType match {
        case `double` ⇒
          val dataPoints = evidence.metrics.elements.map {
            case JsNumber(value) ⇒ Some(value.toDouble)
            case _               ⇒ None
          }
          DataPoints[Double](evidence.tags, dataPoints, evidence.startTimestamp, evidence.step)
        case `complex` ⇒
          val dataPoints = evidence.metrics.convertTo[Seq[Option[JsonAST.JValue]]]
          DataPoints[JsonAST.JValue](evidence.tags, dataPoints, evidence.startTimestamp, evidence.step)
      }
    }, issueItemMetricsData.toSeq)
  }

  def isResolved(alertId: String): Boolean = {
    alertsDao.isResolved(alertId)
  }

  def resolveExcludedIssueItems(ruleName: String, pattern: String, devices: Set[String], labels: Set[Label]) = {
    // The device set is the explicit devices plus every device of every label, with duplicates
    // removed by the Set.
    val allDevices: Set[String] = devices.toSet ++ labels.flatMap(x => x.deviceIds)
    val issueToIssueItems = alertsDao.findByRuleNameAndDevice(ruleName, allDevices)
    issueToIssueItems foreach {
      case (alertEntity, alertItemsEntities) if alertItemsEntities.nonEmpty => {
        // Only unresolved items whose header matches the exclusion pattern are resolved; items
        // that were already resolved are left untouched.
        val issueItemsToResolve = alertItemsEntities.filter(!_.resolved).filter(item => ruleExclusionsService.isDefinedInPattern(item.header, pattern))
        val (metadata, config) = getConfigurationSetAndMetadata(alertEntity.id)
        // The issue itself is resolved when every unresolved item matches. For example, two of two
        // matching sets the flag; one of two does not. With no unresolved items both counts are
        // zero, so the flag is set and an empty item list is passed.
        val shouldResolveIssue = issueItemsToResolve.size == alertItemsEntities.filter(!_.resolved).size
        val alertEvents = alerter.resolveIssueItems(alertEntity.id, issueItemsToResolve.map(issueItemToResolve => {
          new AlertItem(issueItemToResolve.itemKey, issueItemToResolve.header)
        }), alertEntity.deviceId, ruleName, alertEntity.configurationSetId, shouldResolveIssue)

        // An empty event list becomes None, so no aggregated issue update or notification follows.
        val alertResult = if (alertEvents.isEmpty) None else Some(AlertResult(alertEntity.id, alertEvents))
        resolveAggregatedIssueIfNeeded(alertResult)
        executeAndNotify(alertResult, metadata, config)
      }
      // Alerts with no item entities are skipped.
      case _ => ()
    }
  }

  private def sendAlertNotification(metadata: Option[AlertMetadata], configurationSet: Option[RuleConfigurationSet], alertResult: AlertResult): Unit = {

    val notificationSettings = getAlertNotificationAction(metadata, configurationSet)
    // The alert is re-read for the notification payload, and the .get requires that it still
    // exists.
    notifier.sendAlertNotification(notificationSettings, alertResult, findAlertById(alertResult.alertId).get)
  }

  /**
   * With RuleMetadata, a configuration set selects its configured action, and without one the
   * rule's default action is used. System metadata uses its own default. With no metadata, SYSLOG
   * settings are used.
   */
  private def getAlertNotificationAction(opMetadata: Option[AlertMetadata], configuration: Option[RuleConfigurationSet]): AlertNotificationSettings = {
    opMetadata match {
      case Some(metadata: RuleMetadata) =>
        configuration.map(c => metadata.configured(c).action.value).getOrElse(metadata.defaultAction)

      case Some(metadata: SystemAlertMetadata) =>
        metadata.defaultAction

      case None => AlertNotificationSettings(AlertNotificationSettings.SYSLOG)
    }
  }

  /**
   * Yields (None, None) when the alert is missing. The configuration is present only when the
   * alert has a configuration set id and that set can be loaded. Since metadata comes from the
   * rules store, these lookups never yield system-alert metadata.
   */
  private def getConfigurationSetAndMetadata(alertId: String): (Option[RuleMetadata], Option[RuleConfigurationSet]) = (for {
    alert <- findAlertById(alertId)
  } yield {
    val metadata = rulesDao.get(alert.ruleUniqueId).map(_.metadata)
    val configuration = alert.configurationSetId.flatMap(configurationSetId => {
      for {
        config <- configurationSetService.get(configurationSetId)
      } yield config
    })
    (metadata, configuration)
  }) getOrElse (None, None)
}

object AlertService {
  /**
   * Default page size for the condition-based findAlerts.
   */
  val PAGE_SIZE = 100
}
