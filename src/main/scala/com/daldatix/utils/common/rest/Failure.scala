/*
 * Failure responses carry no value, only a message; being sealed, every subtype is one of the case
 * classes in this file.
 */
package com.daldatix.utils.common.rest

/**
  * A general failure response.
  */
sealed trait Failure extends ServiceResponse[Nothing] with NoValueResponse {
  def message: String
}

// Concrete Failures
case class NoSuchElement(message: String) extends Failure
/**
 * The cause defaults to None, so callers may omit the underlying Throwable.
 */
case class IllegalArgument(message: String, cause: Option[Throwable] = None) extends Failure
case class GenericFailure(message: String, cause: Option[Throwable] = None) extends Failure
