package com.daldatix.server.aggregatedissues

import java.util.concurrent.TimeUnit

import akka.actor.Props
import com.daldatix.server.aggregatedissues.AggregatedIssueSchedulingActor.AGGREGATED_ISSUE_WINDOW_KEY
import com.daldatix.server.aggregatedissues.dao.AggregatedIssuesDao
import com.daldatix.server.alerts.dao.AlertsDao
import com.daldatix.server.api.IntegrationServiceRestClient
import com.daldatix.server.insight.InsightAggregatedIssueData
import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.insight.InsightsLogger
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import org.joda.time.DateTime

import scala.concurrent.duration.FiniteDuration

class AggregatedIssueSchedulingActor(aggregatedIssuesDao: AggregatedIssuesDao,
                                     alertsDao: AlertsDao,
                                     integrationServiceRestClient: IntegrationServiceRestClient,
                                     config: TypesafeConfiguration,
                                     insightsLogger: Option[InsightsLogger],
                                     val metricMeasurer: MetricMeasurer) extends DaldatixActor {

  override def receive: Receive = {
    case AggregatedIssueSchedulingActor.CheckAggregatedIssue(id) => {
      aggregatedIssuesDao.findById(id) foreach { aggregatedIssue =>
        // An issue with no alerts passes forall and is resolved on its first check.
        if(aggregatedIssue.alerts.forall(alertsDao.isResolved)) {
          aggregatedIssuesDao.resolve(id) foreach { aggregatedIssue =>
            integrationServiceRestClient.sendAggregatedIssue(aggregatedIssue)
            // Logs the id and updatedAt of the issue as returned by resolve.
            insightsLogger.foreach(x => x.append(InsightAggregatedIssueData.resolved(aggregatedIssue.id, aggregatedIssue.updatedAt)))
          }
        }
      }
    }
    case AggregatedIssueSchedulingActor.AddWindowTimer(id) => {
      // The window counts from when this message is handled, not from the issue's createdAt.
      context.system.scheduler.scheduleOnce(config.getDuration(AGGREGATED_ISSUE_WINDOW_KEY), self, AggregatedIssueSchedulingActor.CheckAggregatedIssue(id))
    }
  }

  /**
   * Called when the actor is started.
   */
  override def preStart(): Unit = {
    super.preStart()
    // This also runs on every restart, so timers lost with the old instance are scheduled again.
    scheduleTimersForAllUnresolvedIssues()
  }

  /**
   * Schedules resolve timers for all unresolved issues.
   * This method is usually used when a new actor starts for whatever reason,
   * so that we fetch all aggregated issues that haven't been resolved yet and schedule them.
   */
  private def scheduleTimersForAllUnresolvedIssues(): Unit = {
    // Issues with no createdAt get no timer here and stay unresolved until a check is sent for
    // them; issues whose window has already passed are checked at once.
    aggregatedIssuesDao.findAll().filter(!_.resolved) foreach {issue =>
      // if the window for the unresolved issue hasn't passed yet
      if(issue.createdAt.isDefined && issue.createdAt.get.plus(config.getDuration(AGGREGATED_ISSUE_WINDOW_KEY).toMillis).isAfterNow) {
        // schedule a timer to wake up once the window is passed
        val newTick = issue.createdAt.get.plus(config.getDuration(AGGREGATED_ISSUE_WINDOW_KEY).toMillis).getMillis() - DateTime.now().getMillis()
        // Fires when the window ends, e.g. a 10-minute window on an issue created 4 minutes ago
        // gives 360000 ms.
        context.system.scheduler.scheduleOnce(FiniteDuration(newTick, TimeUnit.MILLISECONDS), self, AggregatedIssueSchedulingActor.CheckAggregatedIssue(issue.id))
      } else if(issue.createdAt.isDefined) {
        self ! AggregatedIssueSchedulingActor.CheckAggregatedIssue(issue.id)
      }
    }
  }
}

object AggregatedIssueSchedulingActor {
  val AGGREGATED_ISSUE_WINDOW_KEY = "aggregated-issue-window"

  case class CheckAggregatedIssue(id: String)

  case class AddWindowTimer(id: String)

  def props(aggregatedIssuesDao: AggregatedIssuesDao,
            alertsDao: AlertsDao,
            integrationServiceRestClient: IntegrationServiceRestClient,
            config: TypesafeConfiguration,
            insightsLogger: Option[InsightsLogger],
            metricMeasurer: MetricMeasurer): Props = Props(new AggregatedIssueSchedulingActor(aggregatedIssuesDao, alertsDao, integrationServiceRestClient,
    config: TypesafeConfiguration, insightsLogger, metricMeasurer))
}
