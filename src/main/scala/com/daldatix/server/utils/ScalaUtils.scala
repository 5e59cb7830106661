package com.daldatix.server.utils

import java.util.Optional

import scala.compat.java8.OptionConverters._

/**
 * Helpers for Java code that handles Scala types.
 */
object ScalaUtils {
  def scalaOptionToJava[T](option: Option[T]): Optional[T] = option.asJava
}
