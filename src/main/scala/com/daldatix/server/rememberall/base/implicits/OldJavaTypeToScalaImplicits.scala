/*
 * Implicit conversions from TimeSpan to Duration and between Guava Optional and Scala Option. Mix
 * in the trait or import the companion object's members.
 */
package com.daldatix.server.rememberall.base.implicits

import java.util.concurrent.TimeUnit

import com.google.common.base.Optional
import com.daldatix.apidata.time.TimeSpan

import scala.concurrent.duration.Duration

trait OldJavaTypeToScalaImplicits {
  implicit def convertTimeSpanToDuration(duration: TimeSpan): Duration = {
    Duration.apply(duration.toMilliseconds, TimeUnit.MILLISECONDS)
  }

  implicit class ConvertToOptional[M](option: Option[M]) {
    def toOptional: Optional[M] = {
      option match {
        // Guava's Optional.of rejects null, so Some(null) throws.
        case Some(x) => Optional.of(x)
        case None => Optional.absent[M]()
      }
    }
  }

  implicit class ConvertOptionalToOption[T](optional: Optional[T]) {
    def toOption: Option[T] = {
      // An absent Optional gives null from orNull, which Option turns into None.
      Option(optional.orNull)
    }
  }
}

object OldJavaTypeToScalaImplicits extends OldJavaTypeToScalaImplicits
