package com.daldatix.utils.common.api

import akka.http.scaladsl.model.{ContentType, HttpEntity, HttpResponse, MediaTypes}
import akka.http.scaladsl.server.RejectionHandler
import com.daldatix.utils.common.rest.ErrorHandlingMessage

/**
 * Answers rejected requests as akka-http's default handler does, with the message in the
 * standard JSON error form of [[ErrorHandlingMessage]].
 */
trait HttpRejectionHandler {

  val rejectionHandler: RejectionHandler = RejectionHandler.default.mapRejectionResponse {
    case response @ HttpResponse(_, _, entity: HttpEntity.Strict, _) =>
      val message = ErrorHandlingMessage.error(entity.data.utf8String)
      response.withEntity(HttpEntity(ContentType(MediaTypes.`application/json`), message.toJson.prettyPrint))
    case response => response
  }
}
