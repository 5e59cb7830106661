package com.daldatix.utils.common.rest


case class Success[+A](value: A) extends ServiceResponse[A] {

  /**
    * Based on the type and value of A, returns whether there's a value to be returned.
    */
  override val returnValue: Option[A] = value match {
    // Unit, as built by Success.empty, means there is no value to return.
    case _: Unit => None
    case _ => Option(value)
  }

  override def map[B](f: A => B): ServiceResponse[B] = ServiceResponse.recoverWithMessage(s"Failed to map service response with value: $value") {
    Success(f(value))
  }

  /**
   * Unlike map, exceptions thrown by f are not caught here.
   */
  override def flatMap[B](f: A => ServiceResponse[B]): ServiceResponse[B] = f(value)
}

object Success {
  def empty: Success[Unit] = Success(Unit)
}
