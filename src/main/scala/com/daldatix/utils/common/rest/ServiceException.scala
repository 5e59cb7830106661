/*
 * An exception with a message and an optional cause; the companion also accepts a bare Throwable.
 */
package com.daldatix.utils.common.rest

case class ServiceException(message: String, cause: Option[Throwable] = None)
  extends Exception(message, cause.orNull)

object ServiceException {
  def apply(message: String, cause: Throwable): ServiceException =
    new ServiceException(message, Some(cause))
}
