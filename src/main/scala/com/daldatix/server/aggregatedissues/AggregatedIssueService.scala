package com.daldatix.server.aggregatedissues

import akka.actor.ActorRef
import com.daldatix.apidata.device.ParameterizedDevice
import com.daldatix.apidata.issue.AggregatedIssue
import com.daldatix.server.aggregatedissues.dao.AggregatedIssuesDao
import com.daldatix.server.alerts.dao.AlertsDao
import com.daldatix.server.api.IntegrationServiceRestClient
import com.daldatix.server.configuration.ConfigurationService
import com.daldatix.server.devices.DeviceService
import com.daldatix.server.insight.InsightAggregatedIssueData
import com.daldatix.utils.common.concurrency.ReadersWriterLockHelper
import com.daldatix.utils.common.insight.InsightsLogger

import scala.concurrent.duration.FiniteDuration

class AggregatedIssueService (
                             aggregatedIssuesDao: AggregatedIssuesDao,
                             deviceService: DeviceService,
                             alertDao: AlertsDao,
                             configurationService: ConfigurationService,
                             integrationServiceClient: IntegrationServiceRestClient,
                             aggregatedIssueSchedulingActor: ActorRef,
                             windowDuration: FiniteDuration,
                             insightsLogger: Option[InsightsLogger] )
  extends ReadersWriterLockHelper {

  /**
   * This method handle the creation of a new alert.
   *
   * @param alertId the id of the newly created alert
   * @param deviceId the device
   * @param ruleId the rule of the alert
   */
  def handleNewAlertCreated(alertId: String, deviceId: String, ruleId: String) = {
    // Check if device has clusterId
    val associatedDevice = deviceService.findDeviceById(deviceId)
    // Short-circuit order matters: the get and the tag lookup below rely on shouldBeAggregated
    // having confirmed that the device exists and carries the cluster-id tag.
    if (configurationService.getSysConfig.aggregatedIssuesEnabled &&
      shouldBeAggregated(ruleId, associatedDevice)) {
      // Add to existing AI or create a new one
      addToAggregatedIssue(alertId, ruleId, associatedDevice.get.tags(AggregatedIssueService.CLUSTER_ID))
    }
  }

  /**
   * This method handle a resolved Alert
   *
   * @param alertId the resolved alert id.
   */
  def handleAlertResolved(alertId: String) = {
    // Takes the same write lock as addToAggregatedIssue, so a resolution check never interleaves
    // with an alert being attached to the same issues.
    write {
      alertDao.findByAlertUuid(alertId).foreach(alert => {
        alert.aggregatedIssues.foreach(i => {
          // The alert's issue list is optional; an alert with none is skipped.
          i.foreach(id => {
            aggregatedIssuesDao.findById(id).foreach(aggregatedIssue => {
              resolveIfAllAlertsResolvedAndWindowTimedOut(aggregatedIssue)
            })
          })
        })
      })
    }
  }

  /**
   * Find's aggregated issues based on passed filters
   * @param ids the id's of issues to be filtered by, all issues when empty
   */
  def findAggregatedIssues(ids: Set[String]): Seq[AggregatedIssue] = {
    // An empty set means no filter and returns every issue, not none.
    if (ids.isEmpty) {
      findAllAggregatedIssues()
    } else {
      findByIds(ids)
    }
  }

  /**
   * Find's aggregated issues by their id's
   * @param ids the id's to filtered with.
   */
  def findByIds(ids: Set[String]): Seq[AggregatedIssue] = {
    aggregatedIssuesDao.findByIds(ids.toSeq: _*)
  }

  /**
   * Finds all aggregated issues.
   */
  def findAllAggregatedIssues(): Seq[AggregatedIssue] = {
    aggregatedIssuesDao.findAll()
  }

  /**
   * Finds AggregatedIssue by id
   */
  def findById(id: String): Option[AggregatedIssue] = {
    aggregatedIssuesDao.findById(id)
  }

  /**
   * Resolve aggregated issue if its window has passed and all its alerts are resolved
   */
  private def resolveIfAllAlertsResolvedAndWindowTimedOut(aggregatedIssue: AggregatedIssue)= {
    aggregatedIssue.createdAt.foreach(createTime => {
      // Resolves only when the window since creation has elapsed and every alert is resolved. An
      // issue without createdAt is never resolved here, and one with no alerts passes the alert
      // check.
      if (createTime.plus(windowDuration.toMillis).isBeforeNow() && aggregatedIssue.alerts.forall(i => alertDao.isResolved(i))) {
        aggregatedIssuesDao.resolve(aggregatedIssue.id).foreach(a => {
          integrationServiceClient.sendAggregatedIssue(a)
          // Logs the id and updatedAt of the issue as returned by resolve.
          insightsLogger.foreach(_.append(InsightAggregatedIssueData.resolved(a.id, a.updatedAt)))
        })
      }
    })
  }

  /**
   * Associate alert to aggregated issue. create a new issue if not exists.
   * @param alertId a new created alert id.
   * @param clusterId the relevant cluster id.
   */
  private def addToAggregatedIssue(alertId: String, ruleId: String, clusterId: String) = {
    write {
      // Find all non-resolved issues
      val existing = aggregatedIssuesDao.findByAttributes(Map(AggregatedIssueService.CLUSTER_ID -> clusterId)).filter(x => !x.resolved)
      // A rule with no aggregation entry counts as allowed to open an issue, because forall on an
      // empty result is true.
      val canRuleCreateAggregatedIssue = aggregatedIssuesDao.findAllRulesForAggregation().find(_.ruleId == ruleId).forall(_.canOpen)
      (existing.isEmpty, canRuleCreateAggregatedIssue) match {
        // The new issue gets the alert directly, so no separate association step follows.
        case (true, true) => createAggregatedIssue(alertId, clusterId)
        // With no open issue for the cluster and a rule that may not open one, the alert stays
        // unaggregated.
        case (true, false) => ()
        // When open issues exist, canOpen is ignored and the alert joins every unresolved issue of
        // the cluster.
        case _ => existing.foreach(issue => {
          val issueId = issue.id
          aggregatedIssuesDao.associateAlert(issueId, alertId)
          insightsLogger.foreach(_.append(InsightAggregatedIssueData.alertAdded(issue.id, alertId, issue.updatedAt)))
        })
      }
    }
  }

  /**
   * Creates new aggregated issue.
   *
   * @param alertId a new created alert id.
   * @param clusterId the relevant cluster id.
   */
  private def createAggregatedIssue(alertId: String, clusterId: String) = {
    aggregatedIssuesDao.create(None,
      AggregatedIssueService.AGGREGATED_ISSUE_NAME,
      Map(AggregatedIssueService.CLUSTER_ID -> clusterId),
      createdAt = None,
      updatedAt = None,
      resolved = false,
      alerts = Seq(alertId)).foreach(issue => {
      // The window timer, outbound send and insights run only if create returned an issue.
      aggregatedIssueSchedulingActor ! AggregatedIssueSchedulingActor.AddWindowTimer(issue.id)
      integrationServiceClient.sendAggregatedIssue(issue)
      insightsLogger.foreach(_.append(InsightAggregatedIssueData.created(issue)))
      // Logged after the creation record, so the first alert follows its issue in the insight log.
      insightsLogger.foreach(_.append(InsightAggregatedIssueData.alertAdded(issue.id, alertId, issue.updatedAt)))

    })
  }

  /**
   * Find if Alert with this rule should be aggregated.
   *
   * @param associatedDevice the device
   * @param ruleId the associated rule
   */
  private def shouldBeAggregated(ruleId: String, associatedDevice: Option[ParameterizedDevice]) = {
    // device has clusterId and rule is aggregated
    isClusteredDevice(associatedDevice) &&
      aggregatedIssuesDao.findAllRulesForAggregation().map(_.ruleId).contains(ruleId)
  }

  /**
   * Check if device has a clusterId.
   * @param deviceOp an OptionalDevice
   * @return if device exists check the tags contains CLUSTER_ID
   */
  private def isClusteredDevice(deviceOp: Option[ParameterizedDevice]) : Boolean = {
    deviceOp.exists(_.tags.contains(AggregatedIssueService.CLUSTER_ID))
  }
}

object AggregatedIssueService {
  /**
   * The cluster id tag name.
   */
  val CLUSTER_ID = "cluster-id"

  /**
   * Aggregated issue name.
   */
  val AGGREGATED_ISSUE_NAME = "Cluster switchover detected"
}
