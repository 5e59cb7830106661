package com.daldatix.server.api.endpoints.collector

import java.util.concurrent.TimeUnit
import akka.http.scaladsl.model.{HttpResponse, StatusCodes}
import akka.http.scaladsl.server.{Route}
import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import com.daldatix.apidata.ApiJsonProtocols._
import com.daldatix.apidata.collector.taskmanager.{Task, TaskResult}
import com.daldatix.apidata.collector.{ChangeMonitoringStatus, CollectorInfo, InterrogationReportCard, RemoteIssueNotification}
import com.daldatix.apidata.metrics.MetricMessage
import com.daldatix.server.alerts.SystemAlertService
import com.daldatix.server.taskmanager.ServerTaskManager.GetTasks
import com.daldatix.utils.common.rest.RestApi
import com.daldatix.utils.common.instrument.AkkaHttpInstrumentation
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

import scala.concurrent.{ExecutionContext, Future}

/**
  * Provides HTTP endpoints for collectors.
  *
  * @param collectorHubRef Actor reference for collector hub.
  * @param taskManagerRef Actor reference for task manager.
  * @param serverMetricsStoreBridgeRef Actor reference for metrics bridge between remote and server stores.
  * @param deviceStoreActor Actor reference for the device store.
  * @param systemAlertService A service for opening alerts reported by collectors.
  * @param metricMeasurer Measurer used for the endpoint timers.
  */
class CollectorOrchestraionApiV1(collectorHubRef: ActorRef,
                                 taskManagerRef: ActorRef,
                                 serverMetricsStoreBridgeRef: ActorRef,
                                 deviceStoreActor: ActorRef,
                                 systemAlertService: SystemAlertService,
                                 override val metricMeasurer: MetricMeasurer) extends RestApi with AkkaHttpInstrumentation {
  /**
   * Bounds the ask in the GET tasks route: if the task manager does not reply within 30 seconds,
   * the ask future fails and onSuccess fails the request instead of completing it.
   */
  implicit val timeout = Timeout(30, TimeUnit.SECONDS)

  def routes(implicit ec: ExecutionContext): Route = {
    // Used both as the URL prefix and as the start of every timer name.
    val PREFIX = "collector"
    // format: OFF
      pathPrefix(PREFIX) {
        path(Segment / "tasks") { collectorId => // GET /tasks - returns a list of tasks the Collector should run, POST - lets the Collector return the result of a task
        get {
          // Timer names use the literal ":Segment" instead of the collector id, so all collectors
          // share one timer per route.
          val t = findTimer(PREFIX + ".:Segment.tasks.post").time()
          // mapTo fails the request if the reply is not a Seq; the element type is erased, so it
          // is not checked to be Task.
          onSuccess((taskManagerRef ? GetTasks(collectorId)).mapTo[Seq[Task]]) { tasks =>
            if (tasks.nonEmpty) logger.debug("sending tasks: [{}]", tasks.map { t => t.name })
            t.stop()
            complete(tasks)
          }
        } ~
        post {
          val t = findTimer(PREFIX + ".:Segment.tasks.:Segment.post").time()
          entity(as[TaskResult]) { result =>
            logger.debug("Received tasks result for collector {} - request {}", collectorId, result.requestId: Any)
              // The tell inside the Future only enqueues the result, so the future completes
              // before the task manager processes it, which is why the reply is 202 Accepted.
              onSuccess(Future {
                taskManagerRef ! result
              }) {
                t.stop()
                complete(HttpResponse(StatusCodes.Accepted))
              }
            }
          }
        } ~
          path(Segment / "metrics") { collectorId => // POST - ingest metrics collected by the collector
            post {
              val t = findTimer(PREFIX + ".:Segment.metrics.post").time()
              entity(as[MetricMessage]) { metrics =>
                logger.info("{} metric received from collector - {}", metrics.metrics.size.toString, collectorId)
                onSuccess(Future {
                  serverMetricsStoreBridgeRef ! metrics
                }) {
                  t.stop()
                  complete(HttpResponse(StatusCodes.Accepted))
                }
              }
            }
          } ~
          path(Segment / "device") { collectorId => // POST - ingest device topology and meta-data collected by the collector
            post {
              val t = findTimer(PREFIX + ".:Segment.device.post").time()
              entity(as[InterrogationReportCard]) { card =>
                logger.debug("Tags received from collector - {} device {} ({}) tags - {}", collectorId, card.deviceInfo.name, card.deviceInfo.ipAddress, card.deviceInfo.tags)
                onSuccess(Future {
                  deviceStoreActor ! card
                }) {
                  t.stop()
                  complete(HttpResponse(StatusCodes.Accepted))
                }
              }
            }
          } ~
          path(Segment / "monitoring-state") { collectorId => // POST - change monitoring state
            post {
              val t = findTimer(PREFIX + ".:Segment.monitoring-state.post").time()
              entity(as[ChangeMonitoringStatus]) { statusChange =>
                onSuccess(Future {
                  deviceStoreActor ! statusChange
                }) {
                  t.stop()
                  complete(HttpResponse(StatusCodes.Accepted))
                }
              }
            }
          } ~
          path(Segment / "report-issue") { collectorId => // POST - report an issue detected by the collector
            // Unlike the other POST routes, this one waits for the alert service call to return,
            // answers 200 OK, and fails the request if that call throws.
            post {
              val t = findTimer(PREFIX + ".:Segment.report-issue.post").time()
              entity(as[RemoteIssueNotification]) { issue =>
                onSuccess(Future {
                  systemAlertService.openCollectorReportedAlert(issue)
                }) {
                  t.stop()
                  complete(HttpResponse(StatusCodes.OK))
                }
              }
            }
          } ~
        path("hello") { // POST - first call made by the collector, allows registering the collectorId with the hub
          post {
            val t = findTimer(PREFIX + ".hello.post").time()
            entity(as[CollectorInfo]) { collectorInfo =>
              onSuccess(Future {
                collectorHubRef ! collectorInfo
              }) {
                t.stop()
                complete(HttpResponse(StatusCodes.Accepted))
              }
            }
          }
        }
      }
    // format: ON
  }
}
