package com.daldatix.utils.common.rest

import akka.http.scaladsl.model._
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.{ExceptionHandler, Route, StandardRoute}
import com.typesafe.scalalogging.StrictLogging
import scalikejdbc.InvalidColumnNameException
import spray.json.{JsObject, JsString}

import scala.util.control.NonFatal

// This object can be used to send a standard error message in json.
object ErrorHandlingMessage extends StrictLogging {
  final val Info = "info"
  final val Warning = "warn"
  final val Error = "error"
  final val Close = "close"

  def info(message: String) = ErrorHandlingMessage(Info, message)
  def warning(message: String) = ErrorHandlingMessage(Warning, message)
  def error(message: String) = ErrorHandlingMessage(Error, message)
  /**
   * A null message is interpolated as the text "null", e.g. "IllegalStateException: null".
   */
  def error(t: Throwable): ErrorHandlingMessage = error(s"${t.getClass.getSimpleName}: ${t.getMessage}")
  val close = ErrorHandlingMessage(Close, "operation complete")

  // This function creates a partial function that maps exceptions to routes
  // When this function is called within the "pipeline building" of a route, exceptions that are thrown from within the route are caught,
  // and translated to the http responses that are defined in this function.
  def handleException() : PartialFunction[Throwable, Route] = ExceptionHandler {
    // These cases must stay above the NonFatal case because cases are tried in order, and NonFatal
    // would otherwise turn them into 500s. The body carries only the exception message, without
    // the class name.
    case e @ (_:IllegalArgumentException| _:IllegalStateException|_:InvalidColumnNameException|_:UnsupportedOperationException) => sendError(StatusCodes.BadRequest, e.getMessage)
    case e : NoSuchElementException => sendError(StatusCodes.NotFound, e)
    // Fatal throwables such as VirtualMachineError or InterruptedException do not match here and
    // propagate past this handler.
    case NonFatal(e) => extractRequest { req =>
      logger.error(s"Error processing route: $req", e)
      sendError(StatusCodes.InternalServerError, e)
    }
  }

  /**
   * Will send the throwable as an error response with the specified status code.
   */
  def sendError(status: StatusCode, t: Throwable): Route = sendError(status,s"${t.getClass.getSimpleName}: ${t.getMessage}")

  /**
   * Will send the error as a response with the specified status code.
   */
  def sendError(status: StatusCode, msg: String): StandardRoute = {
    val errorMsg = error(msg)
    val entity = HttpEntity(ContentType(MediaTypes.`application/json`), errorMsg.toJson.prettyPrint)
    complete(HttpResponse(status, entity = entity))
  }

  /**
   * Will send the info as a response with the specified status code.
   */
  def senInfo(status: StatusCode, msg: String): StandardRoute = {
    val errorMsg = info(msg)
    val entity = HttpEntity(ContentType(MediaTypes.`application/json`), errorMsg.toJson.prettyPrint)
    complete(HttpResponse(status, entity = entity))
  }
}

case class ErrorHandlingMessage(`type`: String, message: String) {
  def typeName: String = `type`

  /**
   * Serialises to {"type": "error", "message": "..."}. The type is info, warn, error or close when
   * built through the companion helpers.
   */
  def toJson: JsObject = JsObject(
    "type" -> JsString(typeName),
    "message" -> JsString(message)
  )
}
