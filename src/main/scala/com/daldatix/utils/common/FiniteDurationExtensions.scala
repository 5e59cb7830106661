/*
 * Adds implicit methods on Joda DateTime that give the signed millisecond gap to another instant,
 * or to now, as a FiniteDuration.
 */
package com.daldatix.utils.common

import java.util.concurrent.TimeUnit

import org.joda.time.{DateTime, DateTimeZone}

import scala.concurrent.duration.FiniteDuration

object FiniteDurationExtensions {

  implicit class FiniteDurationToDateTimeExtensions(val date: DateTime) {

    def toDurationFromNow(timeZone: DateTimeZone = DateTimeZone.UTC): FiniteDuration =
      date.withZone(timeZone).durationFrom(DateTime.now(timeZone))

    def durationFrom(from: DateTime): FiniteDuration =
      // Negative when date precedes from, so a date one minute ago gives -60000 ms.
      FiniteDuration(date.getMillis - from.getMillis, TimeUnit.MILLISECONDS)
  }
}
