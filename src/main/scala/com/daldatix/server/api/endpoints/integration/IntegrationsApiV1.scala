/*
 * Serves the REST routes under "integrations" for listing, creating, fetching, deleting and
 * patching channels, handing each call to ChannelService. Service calls run in a Future on the
 * implicit ExecutionContext, and their outcome is turned into a status code. Each route starts a
 * timer named after the prefix, an id placeholder and the HTTP method, and stops it before
 * completing.
 */
package com.daldatix.server.api.endpoints.integration

import akka.http.scaladsl.model.headers.Location
import akka.http.scaladsl.model.{HttpEntity, HttpResponse, StatusCodes}
import akka.http.scaladsl.server.Directives
import com.daldatix.server.channels.{Channel, ChannelService}
import com.daldatix.utils.common.instrument.AkkaHttpInstrumentation
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.rest.{ErrorHandlingMessage, RestApi}
import com.typesafe.scalalogging.StrictLogging
import spray.json.{JsObject, JsString}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

class IntegrationsApiV1(channelService: ChannelService, val metricMeasurer: MetricMeasurer) extends RestApi with Directives with StrictLogging with IntegrationsJsonProtocol with AkkaHttpInstrumentation {

  override def routes(implicit ec: ExecutionContext) = {
    val PREFIX = "integrations"

    pathPrefix(PREFIX) {
      pathEndOrSingleSlash {
        get {
          // Stopped at once, before the list is produced, so this timer spans none of the listing
          // work.
          val t = findTimer(s"$PREFIX.get").time()
          t.stop()
          complete {
            channelService.getAllChannels()
          }
        } ~
          post {
            val t = findTimer(s"$PREFIX.post").time()
            extractRequestContext { ctx =>
              entity(as[Channel]) { addChannel =>
                // Future.apply takes the call by name, so an exception from createChannel becomes
                // a Failure and reaches the 400 branch below.
                val channelFuture = Future(channelService.createChannel(addChannel))
                onComplete(channelFuture) {
                  case Success(Some(channel)) =>
                    // Location is the request URI plus the new id, e.g. POST /integrations
                    // creating "abc" gives /integrations/abc; with no id an empty segment is
                    // appended.
                    respondWithHeaders(Location(ctx.request.uri.withPath(ctx.request.uri.path / channel.id.getOrElse("")))) {
                      t.stop()
                      complete((StatusCodes.Created, channel))
                    }
                  // createChannel returned None, which is answered with 500 rather than 400.
                  case Success(_) =>
                    t.stop()
                    complete(HttpResponse(StatusCodes.InternalServerError, entity = HttpEntity("Failed to add integration channel.")))
                  case Failure(ex) =>
                    t.stop()
                    complete(HttpResponse(StatusCodes.BadRequest, entity = HttpEntity(ex.getMessage)))
                }
              }
            }
          }
      } ~
        pathPrefix(Segment) { channelId =>
          pathEndOrSingleSlash {
            get {
              // The literal ":Segment" in the name makes every channel id share one timer per
              // method.
              val t = findTimer(s"$PREFIX.:Segment.get").time()
              // A None from findChannelById becomes a rejection instead of an empty 200 body.
              rejectEmptyResponse {
                t.stop()
                complete(Future(channelService.findChannelById(channelId)))
              }
            } ~
              delete {
                val t = findTimer(s"$PREFIX.:Segment.delete").time()
                // Looking the channel up first means an unknown id gets a 404 and deleteChannel is
                // never called for it.
                val found = Future(channelService.findChannelById(channelId))
                onComplete(found) {
                  case Success(Some(channel)) =>
                    val deleted = Future(channelService.deleteChannel(channel))
                    onComplete(deleted) {
                      case Success(_) =>
                        t.stop()
                        complete(StatusCodes.OK)
                      case Failure(ex) =>
                        t.stop()
                        throw ex
                    }
                  // Catches both a None lookup and a failed lookup, so either one is answered with
                  // 404.
                  case _ =>
                    t.stop()
                    ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"No such integration id $channelId")
                }
              } ~
              patch {
                val t = findTimer(s"$PREFIX.:Segment.patch").time()
                // The path names the channel: an id in the body, or none, gives way to it.
                entity(as[JsObject]) { body =>
                  // E.g. PATCH /integrations/abc with {"id":"x","name":"n"} sends a channel with
                  // id "abc" and name "n".
                  val updatedChannel = JsObject(body.fields + ("id" -> JsString(channelId)))
                  // convertTo runs inside the Future, so a body that doesn't fit Channel ends as a
                  // 400 with the parse error text.
                  val updatedFuture = Future(channelService.updateChannel(updatedChannel.convertTo[Channel]))
                  onComplete(updatedFuture) {
                    case Success(channel) =>
                      t.stop()
                      complete(channel)
                    case Failure(ex) =>
                      t.stop()
                      complete(HttpResponse(StatusCodes.BadRequest, entity = HttpEntity(ex.getMessage)))
                  }
                }
              }
          }
        }
    }
  }
}
