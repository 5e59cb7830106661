package com.daldatix.utils.common.rest

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try
import scala.util.control.NonFatal

/**
 * The result of a service call: a [[Success]] with its value, or one of the responses without a
 * value ([[NoValueResponse]]): [[Accepted]], [[NoChange]] or a [[Failure]].
 */
trait ServiceResponse[+A] {

  /**
   * The value of a Success that has one, else None.
   */
  def returnValue: Option[A]

  def map[B](f: A => B): ServiceResponse[B]

  def flatMap[B](f: A => ServiceResponse[B]): ServiceResponse[B]
}

/**
 * A response that carries no value; map and flatMap return it as it is.
 */
trait NoValueResponse extends ServiceResponse[Nothing] {
  override def returnValue: Option[Nothing] = None

  override def map[B](f: Nothing => B): ServiceResponse[B] = this

  override def flatMap[B](f: Nothing => ServiceResponse[B]): ServiceResponse[B] = this
}

object ServiceResponse {

  /**
   * Runs f; a non-fatal exception becomes a GenericFailure with the given message.
   */
  def recoverWithMessage[A](message: String)(f: => ServiceResponse[A]): ServiceResponse[A] =
    try f catch {
      case NonFatal(e) => GenericFailure(message, Some(e))
    }

  /**
   * Like recoverWithMessage, for a future: a failed future, or an exception thrown while making
   * it, becomes a GenericFailure with the given message.
   */
  def futureRecoverWithMessage[A](message: String)(f: => Future[ServiceResponse[A]])(implicit ec: ExecutionContext): Future[ServiceResponse[A]] = {
    val future = try f catch {
      case NonFatal(e) => Future.failed(e)
    }
    future.recover {
      case NonFatal(e) => GenericFailure(message, Some(e))
    }
  }

  implicit class OptionToServiceResponse[A](val option: Option[A]) extends AnyVal {
    /**
     * Success with the value, or the failure when empty.
     */
    def toSuccessOrElse(failure: => Failure): ServiceResponse[A] = option match {
      case Some(value) => Success(value)
      case None => failure
    }
  }

  implicit class TryToServiceResponse[A](val result: Try[A]) extends AnyVal {
    /**
     * Success with the value, or the failure that toFailure makes of the exception.
     */
    def toServiceResponse(toFailure: Throwable => Failure): ServiceResponse[A] = result match {
      case scala.util.Success(value) => Success(value)
      case scala.util.Failure(e) => toFailure(e)
    }
  }
}

/**
 * Joins the responses of several calls into one.
 */
case class ServiceResponsesHelper[A](responses: Iterable[ServiceResponse[A]]) {

  private def firstFailure: Option[Failure] = responses.collectFirst { case failure: Failure => failure }

  /**
   * The first failure if there is one (in iteration order), else a Success with the values of
   * every Success.
   */
  def toSingleResponse: ServiceResponse[Seq[A]] =
    firstFailure.getOrElse(Success(responses.collect { case Success(value) => value }.toSeq))

  /**
   * The first failure if there is one, else the first response; None when there are none.
   */
  def failureOrHead: Option[ServiceResponse[A]] = firstFailure.orElse(responses.headOption)
}
