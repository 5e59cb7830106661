package com.daldatix.utils.common

import java.time.ZoneId
import java.util.TimeZone

import org.joda.time.DateTimeZone

/**
  * Helpers to deal with timezones, joda time and java time
  */
object TimeZones {

  private def setTimezone(id: String): Unit = {
    val timezone = TimeZone.getTimeZone(ZoneId.of(id))
    // This changes the JVM-wide default, so other threads see the temporary zone while operation
    // runs.
    TimeZone.setDefault(timezone)
    // Joda keeps its own default, so it has to be set separately.
    DateTimeZone.setDefault(DateTimeZone.forTimeZone(timezone))
  }

  /**
    * Allows to execute a given piece of code while temporarily running under a different system time zone
    *
    * @param timezoneId The time zone ID
    * @param operation  The operation to execute while this time zone is set
    * @return The returned value of the operation from this method call
    */
  def withTimeZone[A](timezoneId: String)(operation: => A): A = synchronized {
    // The previous ID is restored in finally, even if operation throws or the new ID is rejected.
    val currentTimezoneId = TimeZone.getDefault.getID

    try {
      setTimezone(timezoneId)
      operation
    } finally {
      setTimezone(currentTimezoneId)
    }
  }

}
