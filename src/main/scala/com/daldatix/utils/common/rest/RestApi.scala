/*
 * Base trait for Akka HTTP route definitions that turns asynchronous ServiceResponse results into
 * HTTP replies. Implementers write routes(ec), and the public routes supplies the executor taken
 * from the request. Every ok and noContent overload funnels into the first ok, which optionally
 * times the future with a named timer from metricMeasurer, waits for it, logs generic failures
 * with the request, and completes with the status picked by toMarshallable.
 */
package com.daldatix.utils.common.rest

import akka.http.scaladsl.marshalling.{ ToResponseMarshallable, ToResponseMarshaller }
import akka.http.scaladsl.model.{ HttpEntity, HttpResponse, StatusCode, StatusCodes }
import akka.http.scaladsl.server.{ Directives, Route }
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.{ ExecutionContext, Future }

object RestApi {
  type FutureResponse[A] = Future[ServiceResponse[A]]
}

trait RestApi extends Pagination with Directives with StrictLogging {

  /**
   * Final, so every implementer gets the request's own execution context rather than choosing one.
   */
  final def routes: Route = extractExecutionContext { implicit ec =>
    routes(ec)
  }

  protected def routes(implicit ec: ExecutionContext): Route

  def metricMeasurer: MetricMeasurer

  /**
   * The response is by-name, so it is only evaluated below, after the timer has started; the
   * timing therefore covers creating the future as well as running it.
   */
  protected def ok[A](response: => RestApi.FutureResponse[A], timerName: Option[String] = None)(implicit ec: ExecutionContext, marshaller: ToResponseMarshaller[A]): Route = {
    val timer = timerName map (metricMeasurer.getTimer(_))
    val context = timer map (_.time())
    // andThen fires on success and failure alike, so a started timer is always stopped, and it
    // yields a future with the same result.
    val timedResponse = response andThen { case _ => context foreach (_.stop()) }
    onSuccess(timedResponse) { response =>
      val marshallable = toMarshallable(response)
      response match {
        case f: GenericFailure =>
          extractRequest { request =>
            // Passing the optional cause as varargs adds the throwable to the log entry only when
            // one exists.
            logger.error(s"Generic failure when processing request: $request. Message: ${f.message}.", f.cause.toSeq: _*)
            complete(marshallable)
          }
        case _ =>
          complete(marshallable)
      }
    }
  }

  /**
   * Lets a route hand a ready ServiceResponse to ok or noContent; it is wrapped in a future run on
   * the given context.
   */
  implicit protected def responseToFuture[A](response: ServiceResponse[A])(implicit ec: ExecutionContext): RestApi.FutureResponse[A] = Future(response)

  protected def ok[A](response: => RestApi.FutureResponse[A])(implicit ec: ExecutionContext, marshaller: ToResponseMarshaller[A]): Route = ok[A](response, None)

  protected def ok[A](timerName: String)(response: => RestApi.FutureResponse[A])(implicit ec: ExecutionContext, marshaller: ToResponseMarshaller[A]): Route = ok(response, Some(timerName))

  protected def noContent(response: => RestApi.FutureResponse[Unit], timerName: Option[String] = None)(implicit ec: ExecutionContext): Route = ok(response, timerName)(ec, null)

  protected def noContent(response: => RestApi.FutureResponse[Unit])(implicit ec: ExecutionContext): Route = noContent(response, None)

  protected def noContent(timerName: String)(response: => RestApi.FutureResponse[Unit])(implicit ec: ExecutionContext): Route = noContent(response, Some(timerName))

  protected def handleException(): PartialFunction[Throwable, Route] = ErrorHandlingMessage.handleException()

  protected def sendError(status: StatusCode, t: Throwable): Unit = ErrorHandlingMessage.sendError(status, t)

  protected def sendError(status: StatusCode, msg: String): Unit = ErrorHandlingMessage.sendError(status, msg)

  private def toMarshallable[A](response: ServiceResponse[A])(implicit marshaller: ToResponseMarshaller[A]): ToResponseMarshallable = response match {
    case Success(value) =>
      value match {
        // Example: Success(()) becomes a bare 204, whereas NoSuchElement becomes 404 with its
        // message as the body.
        case () => ToResponseMarshallable(StatusCodes.NoContent) // API not supposed to return anything, so don't even marshal - return 204
        case _  => ToResponseMarshallable(value)
      }
    case NoChange               => ToResponseMarshallable(StatusCodes.NotModified)
    case Accepted               => ToResponseMarshallable(StatusCodes.Accepted)
    case failure: NoSuchElement => HttpResponse(StatusCodes.NotFound, entity = HttpEntity(failure.message))
    case failure: IllegalArgument => HttpResponse(StatusCodes.BadRequest, entity = HttpEntity(failure.message))
    case failure: GenericFailure  => HttpResponse(StatusCodes.InternalServerError, entity = HttpEntity(failure.message))
  }
}
