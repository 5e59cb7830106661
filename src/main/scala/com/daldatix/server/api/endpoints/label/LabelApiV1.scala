/*
 * Serves HTTP routes under "labels" that turn requests into LabelsService calls and map each
 * result to a status code: a filtered list, create, and fetch, patch or delete by numeric id.
 * Every route except the list starts a named timer from the instrumentation mixin and stops it in
 * each outcome branch before completing.
 */
package com.daldatix.server.api.endpoints.label

import akka.http.scaladsl.model.headers.Location
import akka.http.scaladsl.model.{HttpResponse, StatusCodes}
import akka.http.scaladsl.server.Route
import com.daldatix.apidata.label.{CreateLabel, LabelJsonProtocol, LabelPatch}
import com.daldatix.apidata.server.models.UserLabel
import com.daldatix.server.devices.labels.LabelsService
import com.daldatix.utils.common.instrument.AkkaHttpInstrumentation
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.rest.{ErrorHandlingMessage, RestApi}
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.ExecutionContext

class LabelApiV1(labelsService: LabelsService, val metricMeasurer: MetricMeasurer) extends RestApi
  with StrictLogging with LabelJsonProtocol with AkkaHttpInstrumentation {

  override def routes(implicit ec: ExecutionContext): Route = {
    val PREFIX = "labels"

    pathPrefix(PREFIX) {
      pathEndOrSingleSlash {
        get {
          parameters('ids.as[String] ? "", 'device_ids.as[String] ? "") { (ids, deviceIds) =>
            complete {
              // Comma lists are split and empty parts dropped, so the default "" gives an empty
              // set and "1,,2" gives Set(1, 2); a non-numeric part throws from toLong.
              val labels = ids.split(",").toSet.filter(!_.isEmpty).map(_.toLong)
              val devices = deviceIds.split(",").toSet.filter(!_.isEmpty)
              labelsService.getByLabelsAndDevices(labels, devices)
            }
          }
        } ~ post {
          val t = findTimer(s"$PREFIX.post").time()
          extractRequestContext { ctx =>
            entity(as[CreateLabel]) { createLabel =>
              // A missing deviceIds field is treated as an empty set, and that same set is echoed
              // in the 201 body.
              val deviceIds = createLabel.deviceIds.getOrElse(Set.empty)
              val name = createLabel.name
              // Create reports failure only as None, which becomes a 500 carrying the name and
              // device ids.
              labelsService.create(name, deviceIds) match {
                case Some(labelId) =>
                  // The new id is appended to the request path, so a POST to /labels that yields
                  // id 7 returns Location /labels/7.
                  respondWithHeaders(Location(ctx.request.uri.withPath(ctx.request.uri.path / labelId.toString))) {
                    t.stop()
                    complete((StatusCodes.Created, new UserLabel(labelId, createLabel.name, deviceIds)))
                  }
                case None =>
                  t.stop()
                  ErrorHandlingMessage.sendError(StatusCodes.InternalServerError,
                    s"Failed to create label: name='$name', deviceIds=$deviceIds")
              }
            }
          }
        }
      } ~ path(LongNumber) { labelId =>
        get {
          // The ":Segment" placeholder keeps every id under one timer name instead of one metric
          // per label.
          val t = findTimer(s"$PREFIX.:Segment.get").time()
          labelsService.get(labelId) match {
            case Some(label) =>
              t.stop()
              complete(label)
            case None =>
              t.stop()
              complete(HttpResponse(StatusCodes.NotFound))
          }
        } ~ patch {
          val t = findTimer(s"$PREFIX.:Segment.patch").time()
          entity(as[LabelPatch]) { labelPatch =>
            // Left carries a numeric status and message; only 404 and 405 keep their own status,
            // and any other code becomes 500.
            labelsService.update(
              labelId,
              labelPatch.name,
              labelPatch.deviceIds
            ) match {
              case Right(Some(label)) =>
                t.stop()
                complete(label)
              // Right(None) means no label has this id.
              case Right(None) =>
                t.stop()
                ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"label id $labelId not found")
              case Left((404, message)) =>
                t.stop()
                ErrorHandlingMessage.sendError(StatusCodes.NotFound, message)
              case Left((405, message)) =>
                t.stop()
                ErrorHandlingMessage.sendError(StatusCodes.MethodNotAllowed, message)
              case Left((_, message)) =>
                t.stop()
                ErrorHandlingMessage.sendError(StatusCodes.InternalServerError, message)
            }
          }
        } ~ delete {
          val t = findTimer(s"$PREFIX.:Segment.delete").time()
          // Delete reports only a Boolean, so any false result is answered as 404.
          if (labelsService.delete(labelId)) {
            t.stop()
            complete(HttpResponse(StatusCodes.NoContent))
          } else {
            t.stop()
            ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"label id $labelId not found")
          }
        }
      }
    }
  }
}
