/*
 * Serves the Akka HTTP routes under "alerts". They list alerts, patch one or many alerts, read and
 * acknowledge alert items, and compute statistics and per-alert metrics, all through the injected
 * AlertService. The list route turns query parameters into a Condition and an AlertSort, fetches
 * one page, and wraps the reply in ETag/Last-Modified conditional handling and pagination headers.
 * Each route starts a timer named by a companion-object constant and stops it around completion.
 * The case classes at the end are the JSON request bodies that the patch routes unmarshal.
 */
package com.daldatix.server.api.endpoints.alert

import akka.http.scaladsl.model.headers.EntityTag
import akka.http.scaladsl.model.{ DateTime, _ }
import akka.http.scaladsl.server.{ Directives, Route }
import com.daldatix.apidata.InputValidator
import com.daldatix.server.alerts.AlertService
import com.daldatix.server.api.endpoints.alert.AlertsApiV1._
import com.daldatix.server.api.rsql.{ RsqlParser, RsqlToConditionConversion }
import com.daldatix.server.sensor.dal.query._
import com.daldatix.server.sensor.models.managementprocess.alerts._
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertModel
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.rest._
import com.typesafe.scalalogging.StrictLogging
import org.joda.time.{ DateTime ⇒ JodaDateTime }

import scala.concurrent.{ ExecutionContext, Future }

class AlertsApiV1(alertsService: AlertService, val metricMeasurer: MetricMeasurer)
    extends RestApi with Directives with StrictLogging with AlertJsonProtocol {

  /**
   * Page size used when the per-page parameter is absent.
   */
  val DEFAULT_PAGE_SIZE = 100

  /**
   * Matches only lower-case hex UUIDs in 8-4-4-4-12 form, and pathPrefix extracts the matched text
   * as alertId. Segments such as "statistics" or "metrics" never match, so they fall through to
   * their own branches below.
   */
  val AlertIdRegex = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}".r

  override def routes(implicit ec: ExecutionContext): Route =
    pathPrefix(PREFIX) {
      extractRequest { request ⇒
        pathEndOrSingleSlash {
          get {
            val t = metricMeasurer.getTimer(TIMER_GET_ALERTS).time()
            parameters(
              'query.as[String] ? "",
              Pagination.PAGE_PARAMETER_NAME.as[Int] ? 1,
              Pagination.PER_PAGE_PARAMETER_NAME.as[Int] ? DEFAULT_PAGE_SIZE,
              'sort.as[String] ? "",
              'order.as[String] ? "",
              'early_symptom.as[String] ? "exclude"
            ) { (query, page, perPage, sortBy, order, early_symptom) ⇒

                // Matched case-insensitively. The default "exclude" adds early_symptom = false,
                // "only" adds early_symptom = true and "include" adds no restriction. Any other
                // value throws IllegalArgumentException before any lookup runs.
                val earlySymptomCondition = early_symptom.toLowerCase() match {
                  case "exclude" ⇒ new CompareCondition(new SimpleField("early_symptom", DbFieldType.BOOLEAN), false, Comparator.EQUALS)
                  case "only"    ⇒ new CompareCondition(new SimpleField("early_symptom", DbFieldType.BOOLEAN), true, Comparator.EQUALS)
                  case "include" ⇒ new EmptyCondition()
                  case other     ⇒ throw new IllegalArgumentException(s"invalid early_symptom value: $other")
                }

                // A parsed RSQL query is ANDed with the early-symptom condition. A parse failure
                // is an error only when the query has non-blank text. A blank or absent query
                // (default "") leaves just the early-symptom condition, so a bare GET returns
                // alerts with early_symptom = false.
                val queryCondition: Condition = RsqlParser.parse(query) match {
                  case Right(rsql) ⇒ RsqlToConditionConversion.toConditionConversion(rsql).and(earlySymptomCondition)
                  case Left(reason) if query.trim.nonEmpty ⇒ throw new IllegalArgumentException(reason)
                  case Left(_) ⇒ earlySymptomCondition
                }

                val sort: AlertSort = createAlertSort(sortBy, order)

                // page and perPage are passed through unchecked; defaults are page 1 and
                // DEFAULT_PAGE_SIZE.
                val pageResult = alertsService.findAlerts(queryCondition, page, perPage, sort)
                val alerts = pageResult.values
                // The ETag is the MD5 hex of the page checksum, and Last-Modified is the newest
                // updatedAt on the page. If the client's conditional headers match, Akka answers
                // 304 without entering the inner route.
                conditional(EntityTag(md5Hex(pageResult.checksum())), lastModifiedAlertDateTime(alerts)) {
                  // Note: This does not return a stream, so we aren't using
                  // `ServiceResponse` here
                  respondWithHeaders(paginationHeaders(request.uri, pageResult)) {
                    t.stop()
                    complete(alerts)
                  }
                }
              }
          } ~
            patch {
              val t = metricMeasurer.getTimer(TIMER_PATCH_ALERTS).time()
              entity(as[PatchAlertsBatch]) { patchAlerts ⇒
                val ackedAlerts = patchAlerts.alerts.map(_.alertId)
                // One acked value is applied to every listed alert id, and the resulting count
                // goes into the response message.
                val updated = alertsService.setAcknowledgedForAlerts(ackedAlerts, patchAlerts.acked)
                // add notes to all the updated alerts that have a note
                patchAlerts.alerts.map { alert ⇒ alert.note.flatMap(alertsService.addNote(alert.alertId, _, alert.noteUserId)) }

                t.stop()
                ErrorHandlingMessage.senInfo(StatusCodes.OK, s"$updated alerts acknowledged state was set to ${patchAlerts.acked}")
              }
            }
        } ~
          pathPrefix(AlertIdRegex) { alertId ⇒
            {
              pathEndOrSingleSlash {
                get {
                  val t = metricMeasurer.getTimer(TIMER_GET_ALERT).time()
                  alertsService.findAlertById(alertId) match {
                    case Some(alert) ⇒
                      t.stop()
                      complete(alert)
                    case _ ⇒
                      t.stop()
                      ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"alert id $alertId not found")
                  }
                } ~
                  patch {
                    val t = metricMeasurer.getTimer(TIMER_PATCH_ALERT).time()
                    entity(as[PatchAlert]) { patchAlert ⇒
                      // Each of the three changes runs only when its field is present, and each
                      // yields the updated alert or None.
                      val alertAcked = patchAlert.acked.flatMap(acked ⇒ alertsService.setAlertAckStatus(alertId, acked))
                      val alertNote = patchAlert.note.flatMap(alertsService.addNote(alertId, _, patchAlert.noteUserId))
                      val alertAssignee = patchAlert.assignedUserId.flatMap(alertsService.setAssignedUserId(alertId, _, patchAlert.assignedUserName))
                      t.stop()
                      (alertAssignee orElse (alertNote orElse alertAcked)) match {
                        case Some(alert) ⇒
                          complete(alert)
                        case _ ⇒
                          ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"alert id $alertId not found")
                      }
                    }
                  }
              } ~
                pathPrefix("items") {
                  pathEndOrSingleSlash {
                    get {
                      val t = metricMeasurer.getTimer(TIMER_GET_ITEMS).time()
                      // Items are read from the full alert, so an unknown alert id yields None and
                      // 404.
                      val items = alertsService.findAlertById(alertId).map(_.alertItems)
                      t.stop()
                      items match {
                        case Some(alertItems) ⇒ complete(alertItems)
                        case _                ⇒ ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"alert id $alertId not found")
                      }
                    }
                  } ~
                    path(Segment) { alertItemId ⇒
                      patch {
                        entity(as[PatchAlertItem]) { patchAlertItem ⇒
                          val t = metricMeasurer.getTimer(TIMER_PATCH_ITEM).time()
                          // The timer here starts only after the body has been unmarshalled.
                          alertsService.setAlertItemAckStatus(alertId, alertItemId, patchAlertItem.acked) match {
                            case Some(alert) ⇒
                              t.stop()
                              complete(alert)
                            case _ ⇒
                              t.stop()
                              ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"alert item $alertItemId for alert id $alertId not found")
                          }
                        }
                      }
                    }
                }
            }
          } ~
          pathPrefix("statistics") {
            pathEndOrSingleSlash {
              get {
                val t = metricMeasurer.getTimer(TIMER_GET_STATISTICS).time()
                parameters(
                  'device_ids.as[String] ? "",
                  'label_ids.as[String] ? ""
                ) { (deviceIds, labelIds) ⇒
                    {
                      // Parsing happens inside the Future, so a non-numeric label id makes toLong
                      // throw and fails the Future rather than the route build. Blank parts are
                      // dropped and duplicates merge, e.g. label_ids "3,,7,3" gives Set(3, 7).
                      val statisticsFuture = Future {
                        val parsedLabelIds: Set[Long] = labelIds.split(",").toSet
                          .filter(labelId ⇒ labelId.nonEmpty)
                          .map(labelId ⇒ labelId.toLong)
                        val parsedDeviceIds = deviceIds.split(",").toSet
                          .filter(deviceId ⇒ deviceId.nonEmpty)
                        // With neither filter supplied, the unfiltered overload is called instead
                        // of passing two empty sets.
                        if (parsedLabelIds.isEmpty && parsedDeviceIds.isEmpty)
                          alertsService.getAlertsStatistics()
                        else
                          alertsService.getAlertsStatistics(parsedDeviceIds, parsedLabelIds)
                      }
                      onComplete(statisticsFuture) {
                        case scala.util.Success(stats) ⇒
                          t.stop()
                          complete(stats)
                        case scala.util.Failure(ex) ⇒
                          t.stop()
                          // The failure is rethrown after the timer stops, leaving the error
                          // response to the surrounding exception handling.
                          throw ex
                      }
                    }
                  }
              }
            }
          } ~
          pathPrefix("metrics") {
            // Path is alerts/metrics/<uuid>. The same UUID pattern applies, so other ids are not
            // matched here.
            pathPrefix(AlertIdRegex) { alertId ⇒
              pathEndOrSingleSlash {
                get {
                  val t = metricMeasurer.getTimer(TIMER_GET_ALERT_METRICS).time()
                  // Runs the metrics lookup on the implicit ExecutionContext so the route does not
                  // block while it loads.
                  val metricsDataFuture = Future {
                    alertsService.getIssueMetricsData(alertId)
                  }
                  onComplete(metricsDataFuture) {
                    case scala.util.Success(stats) ⇒
                      t.stop()
                      complete(stats)
                    case scala.util.Failure(ex) ⇒
                      t.stop()
                      throw ex
                  }
                }
              }
            }
          }
      }
    }

  /**
   * An empty field sorts by LastModifiedDate. Order "desc" is descending, and an empty order is
   * also descending when the field is LastModifiedDate. Every other case is ascending, e.g.
   * sort="" order="" gives LastModifiedDate descending, and sort="" order="asc" gives ascending.
   */
  private def createAlertSort(field: String, order: String) = {
    val sortBy = if (field != "") AlertField.fromFilterName(field) else AlertField.LastModifiedDate
    val sortOrder = if (order == "desc" || (order == "" && sortBy == AlertField.LastModifiedDate)) {
      AlertSort.SortOrder.DESCENDING
    } else AlertSort.SortOrder.ASCENDING
    new AlertSort(sortBy, sortOrder)
  }

  // define implicit ordering for JodaDateTime
  implicit def dateTimeOrdering: Ordering[JodaDateTime] = Ordering.fromLessThan(_ isBefore _)

  /**
   * Returns the newest updatedAt on the page as an Akka DateTime, found as the head of a
   * newest-first sort. An empty page uses the current time, so its Last-Modified changes on every
   * request.
   */
  private def lastModifiedAlertDateTime(alerts: Seq[AlertModel]): DateTime = {
    if (alerts.nonEmpty) {
      val lastUpdateAt = alerts.map(_.updatedAt).sorted(Ordering[JodaDateTime].reverse).head.getMillis
      DateTime(lastUpdateAt)
    } else DateTime.now

  }
}

/**
 * Holds the path prefix and the metric timer names used by the routes.
 */
object AlertsApiV1 {
  private val PREFIX = "alerts"

  private[alert] val TIMER_GET_ALERTS = s"$PREFIX.get"
  private[alert] val TIMER_PATCH_ALERTS = s"$PREFIX.patch"
  /**
   * Per-alert timers use the literal ":Segment" placeholder instead of the id, so requests for
   * every alert share one timer.
   */
  private[alert] val TIMER_GET_ALERT = s"$PREFIX.:Segment.get"
  private[alert] val TIMER_PATCH_ALERT = s"$PREFIX.:Segment.patch"
  private[alert] val TIMER_GET_ITEMS = s"$PREFIX.:Segment.items.get"
  private[alert] val TIMER_PATCH_ITEM = s"$PREFIX.:Segment.items.patch"
  private[alert] val TIMER_GET_STATISTICS = s"$PREFIX.statistics.get"

  private[alert] val TIMER_PATCH_ALERT_ASSIGNEE = s"$PREFIX.:Segment.assignee.patch"
  private[alert] val TIMER_GET_ALERT_METRICS = s"$PREFIX.metrics.get"
}

/**
 * Body for a single-alert patch. Every field is optional, and only those present are applied.
 * InputValidator is set with special-character validation turned off.
 */
case class PatchAlert(alertId: Option[String] = None, acked: Option[Boolean] = None, note: Option[String] = None,
  noteUserId: Option[String] = None, assignedUserId: Option[String] = None, assignedUserName: Option[String] = None) extends InputValidator(validateSpecialCharacters = false)

/**
 * One entry of a batch patch: the target alert id plus an optional note and its author.
 */
case class PatchSingleAlert(alertId: String, note: Option[String] = None, noteUserId: Option[String] = None) extends InputValidator(validateSpecialCharacters = false)
/**
 * The top-level acked value applies to every alert listed.
 */
case class PatchAlertsBatch(acked: Boolean, alerts: Seq[PatchSingleAlert])

/**
 * Body for acknowledging or unacknowledging one alert item.
 */
case class PatchAlertItem(acked: Boolean)
