/*
 * Keeps stored alerts in step with rule evaluations. postAlert and postAlertWithReplacingItems
 * create or update an alert, and updateResolvedItems, resolveAlert and resolveIssueItems resolve
 * alerts and their items, with the ack and assignment setters working alongside them. State
 * changes go through createAlertEvent, which records the event as an alert note and reports it to
 * the insights logger. alertsCache holds the lookup keys of alerts treated as open: it is seeded
 * from the database at construction, added to on creation and removed from on resolution, and most
 * update and resolve paths do nothing for a key it lacks. resolvedAlertsCache remembers when a key
 * was resolved, so an evaluation older than that resolution does not recreate the alert. With
 * cooldown enabled, an alert or item is first stamped with a cooldown time, is resolved only after
 * alertCooldownThreshold milliseconds, and reappearing clears the stamp.
 */
package com.daldatix.server.rules.manager.alerts

import java.util.Collections
import java.util.concurrent.{ConcurrentHashMap, TimeUnit}

import com.google.common.cache.{Cache, CacheBuilder}
import com.daldatix.server.alerts.dao.AlertsDao
import com.daldatix.server.common.AlertEvidence
import com.daldatix.server.common.data.MetricTags
import com.daldatix.server.configuration.ConfigurationService.EarlySymptomConfig
import com.daldatix.server.devices.DeviceService
import com.daldatix.server.insight.InsightAlertData
import com.daldatix.server.metrics.MetricsService
import com.daldatix.server.rules.RuleLogging
import com.daldatix.server.rules.manager.alerts.entities.{EvaluatedAlert, RuleAlertKey}
import com.daldatix.server.sensor.dal.query._
import com.daldatix.server.sensor.models.managementprocess.alerts._
import com.daldatix.server.sensor.models.managementprocess.alerts.dto._
import com.daldatix.timeseriesstore.db.BaseDataPoints
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.concurrency.ReadersWriterLockHelper
import com.daldatix.utils.common.insight.InsightsLogger
import com.daldatix.utils.common.rest.ServiceResponse
import org.joda.time.{DateTime, Period}
import scalikejdbc._
import com.daldatix.server.sensor.dal.query.QueryDSL

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.concurrent.duration._
import scala.concurrent.{Await, Awaitable}
import Alerter._

/**
 * Alerter handles creating, updating and resolving alerts.
 */
class Alerter(alertsDao: AlertsDao,
              deviceService: DeviceService,
              metricsService: MetricsService,
              val alertIncidentThreshold: Long,
              alertsCache: mutable.Set[RuleAlertKey],
              resolvedAlertsCache: Cache[RuleAlertKey, java.lang.Long],
              alertCooldownThreshold: Long,
              alertNotesCountLimit: Int,
              insightsLogger: InsightsLogger) extends RuleLogging with ReadersWriterLockHelper {

  import Alerter._

  /**
   * Builds the thresholds from configuration durations converted to milliseconds, and builds both
   * caches. Constructing the object runs a database search to seed alertsCache.
   */
  def this(alertsDao: AlertsDao,
           deviceService: DeviceService,
           metricsService: MetricsService,
           configurationManager: TypesafeConfiguration,
           insightLogger: InsightsLogger) {
    this(
      alertsDao,
      deviceService,
      metricsService,
      configurationManager.getDuration(CONFIGURATION_INCIDENT_THRESHOLD).toMillis,
     {
        // Seeds the cache with the key of every stored alert whose IsResolved field is false, so
        // alerts still open at start-up are recognised by postAlert and resolveAlert. Alerts
        // sharing a key collapse into one entry.
        val alertQuery = new AlertQuery(QueryDSL.booleanField(AlertField.IsResolved).eq(false))
        val alerts = alertsDao.searchAlerts(alertQuery)
        val keys = alerts.map(alert => {
          RuleAlertKey(alert.associatedDeviceId, alert.configurationSetId, alert.ruleUniqueId)
        }).toSet

        // The set is a view over a ConcurrentHashMap, so keys can be added and removed by
        // concurrent callers without extra locking.
        Collections.newSetFromMap[RuleAlertKey](new ConcurrentHashMap[RuleAlertKey, java.lang.Boolean]).asScala ++= keys
      },
      CacheBuilder
        .newBuilder
        .maximumSize(MAX_CACHE_SIZE)
        .expireAfterWrite(EXP_TIME_MINUTES, TimeUnit.MINUTES)
        .build[RuleAlertKey, java.lang.Long](),
      configurationManager.getDuration(CONFIGURATION_COOLDOWN_THRESHOLD).toMillis,
      configurationManager.getInt(CONFIGURATION_ALERT_NOTES_COUNT_LIMIT),
      insightLogger)
  }

  /**
   * Posts an alert.
   *
   * @param ruleAlert      The alert information. If there's already an existing alert we will override these information on the existing alert.
   * @param evaluationTime The time when the rule engine evaluated the alert. Used for setting the creation time, update time and such.
   * @param updateOnly     If set to true, do not create new alert.
   * @param enableCooldown If set to true, a cooldown period should be used - if applicable.
   * @return An alert result containing relevant information about changes to the alert for generating alert events if necessary.
   */
  def postAlert(ruleAlert: EvaluatedAlert,
                evaluationTime: Long,
                updateOnly: Boolean,
                enableCooldown: Boolean,
                earlySymptomConfig: EarlySymptomConfig)
               (implicit session: DBSession = AutoSession): Option[AlertResult] = {

    // Runs inside read from ReadersWriterLockHelper. It is reached when no open alert is cached or
    // stored for the key.
    def createAlertIfAllowed(): Option[AlertResult] = {
      read {
        // Guava returns null when the key was never resolved here or its entry expired
        // EXP_TIME_MINUTES after it was written. Example: resolved at 1000 and evaluated at 900
        // gives 1000 > 900, so creation is skipped; evaluated at 1000 is not blocked.
        val ifPresent = resolvedAlertsCache.getIfPresent(ruleAlert.lookupKey)
        // An alert with the same lookup key was resolved AFTER the current evaluation time, therefore its resolution state will not be overridden.
        val isAlertMarkedResolved = ifPresent != null && ifPresent > evaluationTime

        // updateOnly also stops creation, so update-only callers never get a new alert.
        if (!updateOnly && !isAlertMarkedResolved) {
          val alert = for (alertResult <- createAlert(ruleAlert, evaluationTime, earlySymptomConfig)) yield {
            ruleLog(ruleAlert.ruleUniqueName).debug("Created new alert with ID: = {} lookupKey = {}.", alertResult.alertId, ruleAlert.lookupKey)
            alertResult
          }
          // With early symptom enabled the alert is still stored and its events are noted, but the
          // caller gets None. Its AlertCreated event is issued later by the cached branch of
          // postAlert.
          if (earlySymptomConfig.enable) None
          else alert
        } else {
          ruleLog(ruleAlert.ruleUniqueName).debug("Skipped alert creation for lookupKey = {}, update only flag is set.", ruleAlert.lookupKey)
          None
        }
      }
    }

    // A cache miss skips the database search and goes straight to creation.
    val isAlertCached = alertsCache.contains(ruleAlert.lookupKey)

    if (isAlertCached) {
      ruleLog(ruleAlert.ruleUniqueName).debug("Alert LookupKey = {} found in cache.", ruleAlert.lookupKey)

      // A cache hit is checked against the database, because the stored alert may be missing or
      // already resolved. Either case falls through to creation.
      val alerModel = searchAlertModel(ruleAlert)
      ruleLog(ruleAlert.ruleUniqueName).debug("Found model: {}", alerModel)
      if (alerModel.nonEmpty && (!alerModel.get.isResolved)) {
        val alertModel = alerModel.get
        // If the alert was cooling down, its reappearance clears the stamp, and the
        // AlertLeftCooldown event is placed ahead of the update events.
        val cooldownEvent: Seq[AlertEvent] = clearAlertCooldownTime(alertModel, evaluationTime).map(Seq(_)).getOrElse(Seq())

        ruleLog(ruleAlert.ruleUniqueName).debug("Updating alert ID: = {} with lookupKey = {}", alertModel.id, ruleAlert.lookupKey)

        // updateAlert always returns Some, so updatedAlert is defined here.
        val updatedAlert = for (alertResult <- updateAlert(ruleAlert, alertModel, evaluationTime, enableCooldown)) yield {
          AlertResult(alertResult.alertId, cooldownEvent ++ alertResult.alertEvents)
          }

        // Relies on createdAt being set for early-symptom alerts. The alert is announced with
        // AlertCreated and its flag cleared once the feature is off or threshold_minutes have
        // passed since creation; until then the content update is stored but None is returned.
        // Example: threshold 15, created 10:00, evaluated 10:16 gives 16 minutes, which is at
        // least 15, so it is announced.
        if (alertModel.earlySymptom) {
          if (!earlySymptomConfig.enable || earlySymptomPhasePassed(alertModel.createdAt.get, new DateTime(evaluationTime), earlySymptomConfig.threshold_minutes)) {
            val alertEvent = createAlertEvent(alertModel, AlertEventCode.AlertCreated, evaluationTime)
            //disable early-symptom on alert
            alertsDao.setEarlySymptom(alertModel.id.get, earlySymptom = false)
            updatedAlert.map(alertResult => AlertResult(alertResult.alertId, alertResult.alertEvents ++ Seq(alertEvent)))
          } else None
        } else updatedAlert

      } else {
        // The logged reason is "IsEmpty" when no model was found, otherwise the model id followed
        // by IsResolved.
        ruleLog(ruleAlert.ruleUniqueName).debug("About to create new alert, reason = {}.", alerModel.fold("IsEmpty")(_.id + " IsResolved"))
        createAlertIfAllowed()
      }
    } else {
      ruleLog(ruleAlert.ruleUniqueName).debug("Alert LookupKey = {} wasn't found in cache. Creating new alert.", ruleAlert.lookupKey)
      createAlertIfAllowed()
    }
  }

  /**
    * Creates a new alert or updates an existing alert.
    * The main difference between this method and "postAlert" is that this method will resolve alert items which weren't
    * included in the alert update.
    *
    * @see postAlert
    */
  def postAlertWithReplacingItems(ruleAlert: EvaluatedAlert, evaluationTime: Long, enableCooldown: Boolean, earlySymptomConfig: EarlySymptomConfig)
                                 (implicit session: DBSession = AutoSession): Option[AlertResult] = {
    // Reloads the saved alert by the returned id. For each items block, open items not listed for
    // that header in this evaluation are resolved, and a header absent from the evaluation has all
    // its open items resolved. Example: block Disks holds a, b and resolved c, and Disks is
    // received with a: b is removed.
    postAlert(ruleAlert, evaluationTime, updateOnly = false, enableCooldown = enableCooldown, earlySymptomConfig = earlySymptomConfig).map { res =>
      val savedAlert = alertsDao.findByAlertUuid(res.alertId).get
      // Pairs each items-block header with its stored items; other block kinds are ignored.
      val allItemsKeys = savedAlert.alertBlocks collect { case i: ItemsAlertBlock => i.header -> i.items }
      val receivedItems = ruleAlert.alertItems map { case (k, v) => k -> (v map (_.key)) }
      val itemsToRemove = allItemsKeys map { case (k, v) =>

        if (receivedItems.contains(k))
          k -> v.filter(i => !i.getIsResolved && !receivedItems(k).contains(i.getId))
        else
          k -> v.filterNot(_.getIsResolved)
      }

      // Each removed item gets an AlertItemRemoved event, created before its resolution status is
      // written.
      val alertEvents = itemsToRemove.flatMap(_._2).map(item => {
        val alertEvent = createAlertEvent(savedAlert, AlertEventCode.AlertItemRemoved, evaluationTime, Option(item))
        alertsDao.setAlertItemResolutionStatus(savedAlert.id.get, item.getId, isResolved =  true)
        alertEvent
      })

      AlertResult(savedAlert.id.get, res.alertEvents ++ alertEvents)
    }
  }

  /**
    * Goes over items in an alert and resolves (and sets to cooldown) items which have resolved their issues.
    */
  // scalastyle:off method.length
  def updateResolvedItems(evaluated: EvaluatedAlert,
                          evaluationTime: Long,
                          configurationSetId: Long,
                          metadata: AlertMetadata,
                          enableCooldown: Boolean)
                         (implicit session: DBSession = AutoSession): Option[AlertResult] = {
    // Works only for keys in alertsCache; otherwise nothing is read or written and None is
    // returned. Resolves items cleared by the evaluation, applying item cooldown, then may resolve
    // the whole alert, and finally resolves it if it has gone unrevalidated past the incident
    // threshold.
    if (alertsCache.contains(evaluated.lookupKey)) {
      val savedAlertOpt = alertsDao.searchFullAlert(AlertSearchQueryBuilder.from(evaluated))
      savedAlertOpt.map { savedAlert =>
        // calculateCooldownBlocks returns one triple per items block; unzip3 splits them into the
        // kept blocks, the items to resolve and the cooldown events.
        val (updatedBlocks, newlyResolvedItems, cooldownEvents) = calculateCooldownBlocks(savedAlert, evaluated, evaluationTime, enableCooldown).unzip3
        updatedBlocks.foreach(x => alertsDao.saveAlertBlock(savedAlert.id.get, x, getMetrics(savedAlert, evaluationTime)))

        val newlyResolvedFlat = newlyResolvedItems.flatten
        // autoResolveAlert is false, so whole-alert resolution is left to the explicit check
        // below.
        newlyResolvedFlat.foreach(i => alertsDao.setAlertItemResolutionStatus(savedAlert.id.get, i.getId, isResolved = true, autoResolveAlert = false))

        val itemResolvedEvents = newlyResolvedFlat map (i => createAlertEvent(savedAlert, AlertEventCode.AlertItemRemoved, evaluationTime, Option(i)))

        // Needs at least one item resolved in this pass and every remaining block empty. An alert
        // whose blocks were already empty is not resolved here.
        val alertResloveEvent = (
          // all items were resolved
          if (newlyResolvedFlat.nonEmpty && updatedBlocks.forall(item => item.items.isEmpty)) {
            // Cooldown is passed as false, so the alert resolves at once, and its resolution time
            // is cached.
            resolveAlert(evaluated.deviceId, evaluated.ruleUniqueName, evaluationTime, Some(configurationSetId), cacheIfResolved = true, predicate = None, enableCooldown = false)
          }
          else None
          ).map(x => x.alertEvents)

        alertsDao.setAlertUpdated(savedAlert.id.get, new DateTime(evaluationTime))

        // resolve alerts which haven't been updated past the alert incident threshold
        val incidentTime = new DateTime(evaluationTime).minus(alertIncidentThreshold)
        val thresholdQuery = QueryDSL.dateTimeField(AlertField.LastRevalidatedDate).lessThan(incidentTime)
        // cacheIfResolved is false, so this resolution does not block later creation. If the call
        // above already resolved the alert, its key is gone from alertsCache and this returns
        // None.
        val resolveDueToThresholdEvent = resolveAlert(evaluated.deviceId, metadata.name, evaluationTime, Some(configurationSetId), cacheIfResolved = false, Some(thresholdQuery), enableCooldown = false).map(_.alertEvents)

        // Events come in this order: cooldown entries, item removals, whole-alert resolution, then
        // threshold resolution.
        val events = cooldownEvents.flatten ++
          itemResolvedEvents ++
          alertResloveEvent.getOrElse(Seq()) ++
          resolveDueToThresholdEvent.getOrElse(Set.empty)

        AlertResult(savedAlert.id.get, events)
      }
    } else {
      None
    }
  }
  // scalastyle:on method.length

  def resolveIssueItems(alertId: String, alertItems: Seq[AlertItem], deviceId: String, ruleId: String, configurationSetId: Option[Long], shouldResolveAlert: Boolean)
                       (implicit session: DBSession = AutoSession): Seq[AlertEvent] = {
    // Item status is written against the given alertId, while events are built from the model
    // found by device, rule and configuration set. When no model is found, nothing is written and
    // the result is empty.
    val alertModelOpt = alertsDao.searchFullAlert(AlertSearchQueryBuilder
      .from(deviceId, ruleId, configurationSetId))

    // Event times come from the wall clock rather than an evaluation time.
    val now = System.currentTimeMillis()
    val alertEvents = ListBuffer[AlertEvent]()
    alertModelOpt.foreach(alertModel => {
      alertItems.foreach(alertItem => {
        alertsDao.setAlertItemResolutionStatus(alertId, alertItem.getId, isResolved = true, autoResolveAlert = false)
        alertEvents += createAlertEvent(alertModel, AlertEventCode.AlertItemRemoved, now, Option(alertItem))

      })
      if (shouldResolveAlert) {
        // A model that is already resolved adds no resolution events here.
        alertEvents ++= setAlertAsResolved(alertModel, now, cacheResolved = true, resolvedInEarlySymptom = false).map(_.alertEvents).getOrElse(Seq())
      }
    })
    // The buffer is returned as the Seq result.
    alertEvents
  }

  /**
   * A key missing from alertsCache returns None without a database search. predicate narrows the
   * search; updateResolvedItems passes a revalidation-date condition there. An alert that is
   * already resolved also yields None.
   */
  def resolveAlert(deviceId: String,
                   ruleId: String,
                   evaluationTime: Long,
                   configurationSetId: Option[Long],
                   cacheIfResolved: Boolean,
                   predicate: Option[Condition],
                   enableCooldown: Boolean)
                  (implicit session: DBSession = AutoSession): Option[AlertResult] = {

    ruleLog(ruleId).debug("Resolving alert with deviceId {} ", deviceId)

    if (alertsCache.contains(RuleAlertKey(deviceId, configurationSetId, ruleId))) {
      val searchQuery = AlertSearchQueryBuilder.from(deviceId, ruleId, configurationSetId, predicate)
      val alertModel = alertsDao.searchFullAlert(searchQuery)

      alertModel.filterNot(_.isResolved).flatMap(alert => {

        // Early-symptom alerts are resolved and acknowledged silently. An
        // AlertEarlySymptomResolved event is still noted, but None is returned.
        if (alert.earlySymptom) {
          ruleLog(ruleId).info("alert {} resolved while being on early-symptom phase", alert.id.get)
          //TODO should the user see that alerts that were resolved while being in early-symptom phase ?
          setAlertAsResolved(alert, evaluationTime, cacheIfResolved, resolvedInEarlySymptom = true)
          alertsDao.setAlertAckStatus(alertId = alert.id.get, acked = true)
          None
        } else {
          // With cooldown on, the first call only stamps cooldownAt and returns
          // AlertEnteredCooldown, and later calls resolve once the threshold has passed. Example:
          // threshold 10 minutes, stamped 10:00; a call at 10:05 gives None, a call at 10:12
          // resolves. An alert without createdAt is never stamped, and with no stamp shouldResolve
          // stays false.
          if (shouldEnterCooldown(enableCooldown, alert)) {
            ruleLog(ruleId).info("moving alert {} to cooldown", alert.id.get)

            val alertEvent = createAlertEvent(alert, AlertEventCode.AlertEnteredCooldown, evaluationTime)
            alertsDao.setAlertCooldownTime(alert.id.get, new DateTime(evaluationTime))

            Some(AlertResult(alert.id.get, Seq(alertEvent)))
          } else if (shouldResolve(enableCooldown, alert.cooldownAt, new DateTime(evaluationTime))) {
            setAlertAsResolved(alert, evaluationTime, cacheIfResolved, resolvedInEarlySymptom = false)
          } else None
        }
      })
    } else None
  }

  /**
   * Uses the resolved flag of the passed model and does not re-read it. Removing the key makes
   * later resolve and update calls skip the alert, and the next postAlert creates a new alert.
   */
  def setAlertAsResolved(alert: AlertModel, evaluationTime: Long, cacheResolved: Boolean, resolvedInEarlySymptom: Boolean)(implicit session: DBSession): Option[AlertResult] = {
    if (!alert.isResolved) {
      val isResolved = true

      alertsDao.setAlertResolutionStatus(alert.id.get, evaluationTime, isResolved = isResolved)
      val alertCode = if (resolvedInEarlySymptom) AlertEventCode.AlertEarlySymptomResolved else AlertEventCode.AlertResolved
      val alertEvent = createAlertEvent(alert, alertCode, evaluationTime)

      val alertKey = RuleAlertKey(alert.associatedDeviceId, alert.configurationSetId, alert.ruleUniqueId)
      ruleLog(alert.ruleUniqueId).debug("Removing alert ID: = {} from cache with lookupKey {}.", alert.id, alertKey)
      alertsCache.remove(alertKey)

      if (cacheResolved)
        // Records evaluationTime so that evaluations stamped earlier cannot recreate the alert
        // until the entry expires.
        resolvedAlertsCache.put(alertKey, evaluationTime)

      Some(AlertResult(alert.id.get, Seq(alertEvent)))
    } else {
      None
    }
  }

  /**
   * Returns None for an alert already acked. Otherwise it stores the ack, logs it to insights as
   * archived and emits AlertAcknowledged.
   */
  def setAlertAsAcknowledged(alert: AlertModel, evaluationTime: Long)(implicit session: DBSession): Option[AlertResult] = {
    if (!alert.isAcked) {
      val isAcked = true

      alertsDao.setAlertAckStatus(alert.id.get, acked = isAcked)
      insightsLogger.append(InsightAlertData.archived(alert.id.get, archived = isAcked))

      val alertEvent = createAlertEvent(alert, AlertEventCode.AlertAcknowledged, evaluationTime)
      Some(AlertResult(alert.id.get, Seq(alertEvent)))
    } else {
      None
    }
  }

  /**
   * Always returns Some, with an empty event list when both steps were no-ops. Ack events come
   * before resolve events.
   */
  def setAlertAsResolvedAndAcknowledged(alert: AlertModel, evaluationTime: Long, cacheResolved: Boolean)(implicit session: DBSession): Option[AlertResult] = {
    val ackEvent = setAlertAsAcknowledged(alert, evaluationTime).map(_.alertEvents).getOrElse(Seq())
    val resolveEvent = setAlertAsResolved(alert, evaluationTime, cacheResolved = cacheResolved, resolvedInEarlySymptom = false).map(_.alertEvents).getOrElse(Seq())

    Some(AlertResult(alert.id.get, ackEvent ++ resolveEvent))
  }

  def setAlertAckStatus(alertId: String, acked: Boolean, evaluationTime: Long)
                       (implicit session: DBSession): Option[AlertResult] = {
    // Continues only when the alert exists and its ack state differs from the one requested;
    // otherwise it returns None with no write. The event is built from the model read before the
    // change.
    alertsDao.findByAlertUuid(alertId)
      .find(_.isAcked != acked)
      .map(alert => {
        alertsDao.setAlertAckStatus(alertId, acked)
        insightsLogger.append(InsightAlertData.archived(alertId, acked))
        val eventCode = if (acked) AlertEventCode.AlertUserAcknowledged else AlertEventCode.AlertUserUnAcknowledged
        val event = createAlertEvent(alert, eventCode, evaluationTime)
        AlertResult(alertId, Seq(event))

      })
  }

  def setAlertItemAckStatus(alertId: String, alertItemId: String, acked: Boolean, evaluationTime: Long)
                           (implicit session: DBSession = AutoSession): Option[AlertResult] = {
    // The DAO returns the alert after updating the ack flag of the single item.
    val alert = alertsDao.setAlertItemsAckStatus(alertId, Seq(alertItemId), acked)
    // An item the alert doesn't hold yields None and no event.
    alert.flatMap(_.alertItems.find(ai => ai.getId == alertItemId))
      .map(alertItem => {
        val eventCode = if (acked) {
          AlertEventCode.AlertItemUserAcknowledged
        } else AlertEventCode.AlertItemUserUnAcknowledged

        val event = createAlertEvent(alert.get, eventCode, evaluationTime, Some(alertItem))
        AlertResult(alertId, Seq(event))
      })
  }

  /**
   * Requires alert.id to be defined. Graph data is fetched only for item events, and the note text
   * is prefixed with the item name. Four codes are also reported to insights as alert lifecycle
   * records. The event is returned only after appendNoteToAlert has stored it.
   */
  private def createAlertEvent(alert: AlertModel, eventCode: AlertEventCode.AlertEventCode, evaluationTime: Long, alertItem: Option[AlertItem] = None, assignedUserName: Option[String] = None)
                          (implicit session: DBSession): AlertEvent = {
    val alertId = alert.id.get

    val graphData = alertItem.map(item => getGraphDataForItem(item, evaluationTime))

    val text = AlertEventCode.alertEventCodeToText(eventCode, assignedUserName)
    val alertNote = alertItem match {
      case Some(alertItem) => Some(AlertNote(alertItem.getName + ": " + text, evaluationTime))
      case None            => Some(AlertNote(text, evaluationTime))
    }

    val alertEvent = AlertEvent(eventCode, evaluationTime, alertNote, alertItem, graphData)

    eventCode match {
      case AlertEventCode.AlertEnteredEarlySymptom  => insightsLogger.append(InsightAlertData.earlySymptomCreated(alert))
      case AlertEventCode.AlertEarlySymptomResolved => insightsLogger.append(InsightAlertData.earlySymptomResolved(alertId))
      case AlertEventCode.AlertCreated              => insightsLogger.append(InsightAlertData.created(alert))
      case AlertEventCode.AlertResolved             => insightsLogger.append(InsightAlertData.resolved(alertId, resolved = true))
      case _ => ()
    }

    appendNoteToAlert(alertId, alertEvent)
  }

  /**
   * Stores the note, trims old notes, then reports. The count passed on is the count read before
   * trimming.
   */
  def appendNoteToAlert(alertId: String, alertEvent: AlertEvent)
                       (implicit session: DBSession = AutoSession): AlertEvent = {
    alertsDao.appendNoteByAlertEvent(alertId, alertEvent)
    val notesCount = deleteOldAlertNotesIfExceededLimit(alertId)
    reportToInsight(alertId, alertEvent, notesCount)
    alertEvent
  }

  private def reportToInsight(alertId: String, alertEvent: AlertEvent, notesCount: Int): Unit = {
    insightsLogger.append(InsightAlertData.note(alertId, alertEvent))
    // This fires only when the count read equals the limit exactly. Example: with a limit of 50, a
    // count of 50 reports; a count of 51 trims and does not report.
    if (notesCount == alertNotesCountLimit) {
      insightsLogger.append(InsightAlertData.notesLimitExceeded(alertId, notesCount))
    }
  }

  /**
   * Example: limit 50 and count 53 fetches the 3 oldest notes in ascending order and takes the
   * latest of their timestamps, T; notes older than T are then deleted. Returns the count read
   * before deletion.
   */
  private def deleteOldAlertNotesIfExceededLimit(alertId: String)(implicit session: DBSession = AutoSession): Int = {
    val count = alertsDao.countAlertNotes(alertId)

    if (count > alertNotesCountLimit) {
      val timestamp = alertsDao.findAlertNotesByAlertId(alertId, descending = false, count - alertNotesCountLimit).maxBy(_.timestamp).timestamp
      alertsDao.deleteAlertNotesOlderThanTimestamp(alertId, timestamp)
    }

    count
  }

  /**
   * Handles only ItemsAlertBlocks. Items whose ids the evaluation lists as resolved under the
   * block header are split into items to resolve now and items still cooling down. The returned
   * block keeps the open issues plus the cooling items. With cooldown off, every listed item is
   * resolved at once.
   */
  private def calculateCooldownBlocks(alert: AlertModel, evaluated: EvaluatedAlert, evaluationTime: Long, enableCooldown: Boolean)
                                     (implicit session: DBSession): Seq[(ItemsAlertBlock, Seq[AlertItem], Seq[AlertEvent])] = {
    val evaluatedTime = new DateTime(evaluationTime)

    alert.alertBlocks.collect {
      case itemsAlertBlock: ItemsAlertBlock =>

        val resolvedItems = evaluated.resolvedItems.getOrElse(itemsAlertBlock.header, Set.empty[String])
        val (blockNonIssues, blockIssues) = itemsAlertBlock.items.partition(i => resolvedItems.contains(i.getId))
        val (blockResolved, blockCooldown) = blockNonIssues.partition(i => shouldResolve(enableCooldown, Option(i.getCooldownAt), evaluatedTime))

        val events = blockCooldown.flatMap(cooldownItem => {
          // Only an unresolved item with no cooldown stamp is stamped and gets an event;
          // already-stamped items emit nothing.
          if (enableCooldown && !cooldownItem.getIsResolved && Option(cooldownItem.getCooldownAt).isEmpty) {

            ruleLog(evaluated.ruleUniqueName).info("moving alert {} item {} to cooldown", alert.id.get, cooldownItem.getId)
            val event = createAlertEvent(alert, AlertEventCode.AlertItemEnteredCooldown, evaluationTime, Option(cooldownItem))
            alertsDao.setAlertItemCooldownTime(alert.id.get, cooldownItem.getId, evaluatedTime)

            Seq(event)
          } else Seq()
        })
        (itemsAlertBlock.copy(items = blockIssues ++ blockCooldown), blockResolved, events)
    }
  }

  /**
   * Returns None when the alert is not found. A null userId is an unassignment and emits an event.
   * An assignment without a userName is stored but emits no event.
   */
  def setAssignedUserId(alertId: String, userId: String, userName: Option[String], evaluationTime: Long)
                       (implicit session: DBSession): Option[AlertResult] = {
    alertsDao.findByAlertUuid(alertId)
      .map(alert => {
        alertsDao.setAssignedUserId(alertId, userId)
        if (userId == null || userName.isDefined) {

          val eventCode = if (userId == null) AlertEventCode.TicketUnAssigned else AlertEventCode.TicketAssigned
          val event = createAlertEvent(alert, eventCode, evaluationTime, assignedUserName = userName)
          AlertResult(alertId, Seq(event))
        } else {
          AlertResult(alertId, Seq())
        }
      })
  }

  def searchAlertModel(ruleAlert: EvaluatedAlert)(implicit session: DBSession = AutoSession): Option[AlertModel] = {

    val searchQuery = AlertSearchQueryBuilder.from(ruleAlert)
    alertsDao.searchFullAlert(searchQuery)
  }

  /**
   * When the device is unknown, an error is logged and nothing is stored or cached. Otherwise the
   * alert is stored with a metrics snapshot. Events are one AlertCreated or
   * AlertEnteredEarlySymptom plus one AlertItemAdded per item, and the key is cached only after
   * the store.
   */
  private def createAlert(evaluated: EvaluatedAlert,
                          evaluationTime: Long,
                          earlySymptomConfig: EarlySymptomConfig)
                         (implicit session: DBSession): Option[AlertResult] = {
    val associatedDevice = deviceService.findDeviceById(evaluated.deviceId)
    if (associatedDevice.isEmpty) {
      ruleLog(evaluated.ruleUniqueName).error("Did not create an alert since couldn't find device id {}", evaluated.deviceId)
      None
    } else {
      val alertModel = AlertModelBuilder.from(evaluated, evaluationTime, earlySymptomConfig.enable)
      val alert = alertsDao.create(alertModel, getMetrics(alertModel, evaluationTime))

      val eventCode = if (earlySymptomConfig.enable) AlertEventCode.AlertEnteredEarlySymptom else AlertEventCode.AlertCreated
      val alertEvent = createAlertEvent(alert, eventCode, evaluationTime)

      val alertItemEvents = alert.alertItems.map(alertItem => createAlertEvent(alert, AlertEventCode.AlertItemAdded, evaluationTime, Option(alertItem)))
      val alertEvents = Seq(alertEvent) ++ alertItemEvents

      ruleLog(evaluated.ruleUniqueName).info("Alert created: {} - {} - {} ({}) - {}",
        alert.id.getOrElse("noid"), alert.severity, associatedDevice.get.name,
        associatedDevice.get.ipAddress.getHostAddress, alert.headline)

      ruleLog(evaluated.ruleUniqueName).debug("Adding alert ID:= {} to cache with lookupKey {}.", alert.id, evaluated.lookupKey)
      alertsCache.add(evaluated.lookupKey)
      Some(AlertResult(alert.id.get, alertEvents))
    }
  }

  /**
   * Compares the new list of alert items to the already saved items
   *
   * @return The items that need to be saved, the [[AlertEvent]]s for items that were added, removed or moved to cooldown, and the ''ids'' of all the resolved items
   */
  private def processAlertItems(savedAlert: AlertModel, newItems: Set[AlertItem], savedItems: Seq[AlertItem], okItems: Set[String], evaluationTime: Long, enableCooldown: Boolean)
                               (implicit session: DBSession): ItemsResult = {

    // okItems holds the ids this evaluation reported as no longer in issue.
    val resolvedItems = savedItems.filter(item => okItems.contains(item.getId))
    val cooldownItems = resolvedItems.map(item => {

      // First sight of a reported item stamps cooldown; items already stamped or resolved are left
      // as they are.
      if (enableCooldown && !item.getIsResolved && Option(item.getCooldownAt).isEmpty) {
        alertsDao.setAlertItemCooldownTime(savedAlert.id.get, item.getId, new DateTime(evaluationTime))
        ruleLog(savedAlert.ruleUniqueId).info("moving alert {} item {} to cooldown", savedAlert.id.get, item.getName)
        Some(item)
      } else None
    }).toSet.filter(_.isDefined).map(_.get)

    val cooldownEvents = cooldownItems
      .map(item => createAlertEvent(savedAlert, AlertEventCode.AlertItemEnteredCooldown, evaluationTime, Option(item)))

    val resolvedItemsAfterCooldown = resolvedItems.filter(item => shouldResolve(enableCooldown, Some(item.getCooldownAt), new DateTime(evaluationTime)))
    val resolvedItemsAfterCooldownKeys = resolvedItemsAfterCooldown.map(_.getId).toSet

    val savedItemsById = savedItems.map(i => i.getId -> i).toMap

    // Classifies each newly reported item. An unknown id is added with an event. An open saved
    // item keeps the stored version when acked, so the ack survives, and otherwise takes the new
    // values. A cooldown stamp on it is cleared with AlertItemLeftCooldown.
    val (itemsToSave, alertItemEvents, isUpdated) = newItems.map(newItem => {
      savedItemsById.get(newItem.getId) match {
        case None => (newItem, Some(createAlertEvent(savedAlert, AlertEventCode.AlertItemAdded, evaluationTime, Option(newItem))), true)
        case Some(savedItem) =>
          if (savedItem.getIsResolved) {
            (newItem, None, true)
          } else {
            //save our statue on previously seen items but use the updated values on new items
            val item = if (savedItem.getIsAcked) savedItem else newItem

            if (enableCooldown && Option(savedItem.getCooldownAt).isDefined) {
              alertsDao.clearAlertItemCooldownTime(savedAlert.id.get, savedItem.getId, new DateTime(evaluationTime))

              ruleLog(savedAlert.ruleUniqueId).info("removing alert {} item {} from cooldown", savedAlert.id.get, savedItem.getId)
              (item, Some(createAlertEvent(savedAlert, AlertEventCode.AlertItemLeftCooldown, evaluationTime, Option(newItem))), false)
            } else {
              (item, None, false)
            }
          }
      }
    }).unzip3

    // Only ids present among the saved items are resolved.
    val resolvedItemsKeys = resolvedItemsAfterCooldownKeys.filter(savedItemsById.contains)
    val resolvedEvents = resolvedItemsKeys.map(i =>
      createAlertEvent(savedAlert, AlertEventCode.AlertItemRemoved, evaluationTime, Option(savedItemsById(i))))

    val newItemsKeys = newItems.map(_.getId)
    // Unknown items were stored but neither reported again nor resolved. Example: threshold 30
    // minutes, evaluation 12:00; an item last seen 11:15 is auto-resolved, one seen 11:45 is kept.
    val unknownItems = (savedItemsById -- newItemsKeys -- resolvedItemsKeys).values.toSet
    val autoResolvedItems = unknownItems.filter(isItemAutoResolved(evaluationTime))
    val autoResolvedEvents = autoResolvedItems
      .map(i => createAlertEvent(savedAlert, AlertEventCode.AlertItemRemoved, evaluationTime, Option(i)))

    val savedToKeep = unknownItems -- autoResolvedItems
    val addedEvents = alertItemEvents.filter(_.isDefined).map(_.get)

    // Saved items are the new or updated items plus the kept unknown items. The resolved set is
    // the cooldown-passed ids plus the auto-resolved ids.
    ItemsResult(itemsToSave ++ savedToKeep,
      cooldownEvents ++ addedEvents ++ resolvedEvents ++ autoResolvedEvents,
      resolvedItemsKeys ++ autoResolvedItems.map(_.getId))
  }

  /**
   * Curried so it can be passed to filter with the evaluation time fixed.
   */
  private def isItemAutoResolved(evaluationTime: Long)(i: AlertItem) = {
    i.getLastOccurrence.isBefore(new DateTime(evaluationTime).minus(alertIncidentThreshold))
  }

  private def updateAlert(evaluatedAlert: EvaluatedAlert, savedAlert: AlertModel, evaluationTime: Long, enableCooldown: Boolean)
                         (implicit session: DBSession): Option[AlertResult] = {

    val validationTime = new DateTime(evaluationTime)
    // Stamps revalidation in the database and on the copy used for the content update.
    alertsDao.revalidateAlert(savedAlert.id.get, validationTime)
    val updatedAlert = savedAlert.copy(revalidatedAt = validationTime)

    Some(updateAlertContent(updatedAlert, evaluatedAlert, evaluationTime, enableCooldown))
  }

  private def updateAlertContent(savedAlert: AlertModel, evaluatedAlert: EvaluatedAlert, evaluationTime: Long, enableCooldown: Boolean)
                                (implicit session: DBSession): AlertResult = {
    val savedItemsBlocks = savedAlert.alertBlocks.collect { case b: ItemsAlertBlock => b }
    // New blocks are numbered after the highest existing items-block position. Example: positions
    // 1 and 3 give 4 and then 5 to new headers; with no blocks, numbering starts at 1.
    val maxPosition = savedItemsBlocks.foldLeft(0)((m, b) => math.max(m, b.position))
    val positionGenerator = AlertBlockPositionGenerator.withInitialValue(maxPosition + 1)

    val alertItems = evaluatedAlert.alertItems.mapValues(AlertModelBuilder.convertToAlertItems(_, evaluationTime))

    val processResult = alertItems.map {
      case (title, newItems) =>
        val savedBlock = savedItemsBlocks.find(_.header == title)
        val position = savedBlock
          .map(_.position)
          .getOrElse(positionGenerator.next)
        // Resolved saved items are dropped here, so an item reported again after resolution counts
        // as newly added.
        val savedItems = savedBlock
          .map(_.items)
          .getOrElse(Seq())
          .filter(!_.getIsResolved)
        val resolvedItemsKeys = evaluatedAlert.resolvedItems.getOrElse(title, Set.empty)
        val itemsResult = processAlertItems(savedAlert, newItems, savedItems, resolvedItemsKeys, evaluationTime, enableCooldown)

        (title, itemsResult, position)
    }

    val updatedBlocks = processResult.map {
      case (title, result, position) => ItemsAlertBlock(title, result.items.toSeq, position)
    }.toSeq
    val resolvedItems = processResult.flatMap {
      case (_, result, _) => result.resolved
    }
    val alertEvents = processResult.flatMap {
      case (_, result, _) => result.events
    }.toSeq

    val alertId = savedAlert.id.get

    // update
    updatedBlocks.foreach(alertsDao.saveAlertBlock(alertId, _, getMetrics(savedAlert, evaluationTime)))
    // resolve
    resolvedItems.foreach(alertsDao.setAlertItemResolutionStatus(alertId, _, isResolved = true))
    // The remediation block takes the next generated position, after any new item blocks.
    evaluatedAlert.remediationInfo.foreach(updateRemediation(alertId, _, positionGenerator.next))

    val evidence: AlertEvidence = evaluatedAlert.evidence
    // The evidence added is the evaluated evidence minus the saved alert's evidence.
    alertsDao.addEvidence(alertId, evidence - savedAlert.evidence, getMetrics(savedAlert, evaluationTime))

    alertsDao.setSeverity(alertId, evaluatedAlert.severity)

    // The update time is touched only when some event was produced.
    if (alertEvents.nonEmpty) alertsDao.setAlertUpdated(alertId, new DateTime(evaluationTime))

    AlertResult(alertId = alertId, alertEvents = alertEvents)
  }

  private def updateRemediation(alertId: String, remediationInfo: String, position: Int)(implicit session: DBSession = AutoSession): Unit = {
    val block = TextAlertBlock(REMEDIATION_DESCRIPTION_TITLE, remediationInfo, position)
    alertsDao.saveAlertBlock(alertId, block, Map[MetricTags, Seq[BaseDataPoints]]())
  }

  /**
   * Clears an alert-level cooldown stamp and emits AlertLeftCooldown; an alert without a stamp
   * gives None.
   */
  private def clearAlertCooldownTime(alert: AlertModel, evaluationTime: Long)(implicit session: DBSession): Option[AlertEvent] = {
    if (alert.cooldownAt.isDefined) {
      ruleLog(alert.ruleUniqueId).info("removing alert {} from cooldown", alert.id.get)
      alertsDao.clearAlertCooldownTime(alert.id.get, new DateTime(evaluationTime))
      Some(createAlertEvent(alert, AlertEventCode.AlertLeftCooldown, evaluationTime))
    } else {
      None
    }
  }

  /**
   * No stamp gives false, so with cooldown enabled an unstamped target is never resolved here.
   * Example: threshold 600000 ms, stamped 10:00, now 10:10 gives 600000 ms, which meets the
   * threshold.
   */
  private def cooldownPassed(startTime: Option[DateTime], currentTime: DateTime): Boolean = {
    if (startTime == None) return false
      if (new Period(startTime.get, currentTime).toDurationFrom(new DateTime())
      .toDuration.getMillis >= alertCooldownThreshold) {
      true
    } else false
  }

  /**
   * Same elapsed-time test as cooldownPassed, but against threshold minutes converted to
   * milliseconds.
   */
  private def earlySymptomPhasePassed(startTime: DateTime, evaluationTime: DateTime, threshold: Int): Boolean = {
    if (new Period(startTime, evaluationTime).toDurationFrom(new DateTime())
      .toDuration.getMillis >= TimeUnit.MINUTES.toMillis(threshold)) {
      true
    } else false
  }

  /**
   * With cooldown off, resolution is always allowed.
   */
  private def shouldResolve(enableCooldown: Boolean, coolDownAt: Option[DateTime], evaluationTime: DateTime): Boolean = {
    !enableCooldown || cooldownPassed(coolDownAt, evaluationTime)
  }

  /**
   * Entry requires cooldown on, no existing stamp and a creation time.
   */
  private def shouldEnterCooldown(enableCooldown: Boolean, alert: AlertModel) = {
    enableCooldown && alert.cooldownAt.isEmpty && alert.createdAt.isDefined
  }

  /**
   * Asks for at most 10 points from the non-RDFS store.
   */
  def getMetrics(metricTags: MetricTags, start: Long, end: Long): Awaitable[ServiceResponse[Seq[BaseDataPoints]]] = {
    metricsService.getMetrics(metricTags, start, end, isRDFS = false, limit = 10)
  }

  private def getGraphDataSet(metricTags: Set[MetricTags], now: Long): Seq[BaseDataPoints] = {
    metricTags.flatMap(getGraphData(_, now)).toSeq
  }

  private def getGraphData(metricTags: MetricTags, now: Long): Seq[BaseDataPoints] = {
    // Covers the 60 minutes before now and blocks for up to 5 seconds; Await.result throws if the
    // wait expires. A response without a value gives an empty Seq.
    Await.result[ServiceResponse[Seq[BaseDataPoints]]](getMetrics(metricTags, now - TimeUnit.MINUTES.toMillis(60), now), 5.seconds).returnValue.getOrElse(Seq())
  }

  private def getGraphDataForItem(alertItem: AlertItem, now: Long): Seq[BaseDataPoints] = {
    val evidence = alertItem.getEvidence

    getGraphDataSet(evidence.timeSeriesMetrics, now) ++ getGraphDataSet(evidence.snapshotMetrics, now)
  }

  /**
   * Snapshots every metric tag in the item evidence and the alert evidence, with one blocking
   * fetch per tag occurrence. Repeated tags collapse into one map entry.
   */
  private def getMetrics(alertModel: AlertModel, now: Long): Map[MetricTags, Seq[BaseDataPoints]] = {
    val evidences = alertModel.alertItems.map(_.getEvidence) ++ Seq(alertModel.evidence)
    val tags = for {
      evidence <- evidences
      tags <- evidence.snapshotMetrics ++ evidence.timeSeriesMetrics
    } yield tags

    tags.map(tags => tags -> getGraphData(tags, now)).toMap
  }
}

object Alerter {
  val ALERT_TYPE = "UNAUTOREMEDIATABLE_ISSUE"

  private[alerts] val REMEDIATION_DESCRIPTION_TITLE = "Remediation Steps"
  private[alerts] val DESCRIPTION_TITLE = "Description"
  private[alerts] val CUSTOM_INSTRUCTIONS_TITLE = "Custom Instructions"

  /**
   * Read with getDuration and converted to milliseconds, as is the cooldown key.
   */
  private val CONFIGURATION_INCIDENT_THRESHOLD = "alerts.incident-threshold"

  private val CONFIGURATION_COOLDOWN_THRESHOLD = "alerts.cooldown-threshold"

  /**
   * Read with getInt as the most notes kept per alert.
   */
  private val CONFIGURATION_ALERT_NOTES_COUNT_LIMIT = "alerts.notes-count-limit"

  /**
   * Bounds resolvedAlertsCache by entry count and by time since write.
   */
  private[alerts] val MAX_CACHE_SIZE = 10000
  private[alerts] val EXP_TIME_MINUTES = 10

  /**
   * Per-block outcome of processAlertItems: the items to store, the events and the ids to mark
   * resolved.
   */
  private case class ItemsResult(items: Set[AlertItem], events: Set[AlertEvent], resolved: Set[String])

}

/**
 * Pairs an alert id with the events produced by one operation, in the order they were built.
 */
case class AlertResult(alertId: String, alertEvents: Seq[AlertEvent])
