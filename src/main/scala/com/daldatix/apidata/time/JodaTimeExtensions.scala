package com.daldatix.apidata.time

import org.joda.time.DateTime

object JodaTimeExtensions {

  implicit class DateTimeExtensions(dateTime: DateTime) {
    /**
     * The day of the week counted from Sunday: Sunday is 1 and Saturday is 7.
     */
    def dayOfWeekFromSunday: Int = dateTime.getDayOfWeek % 7 + 1

    /**
     * How many days of the month fall in its first week, weeks starting on Sunday: 7 when the
     * month starts on a Sunday, 1 when it starts on a Saturday.
     */
    def daysInFirstWeek: Int = 8 - dateTime.withDayOfMonth(1).dayOfWeekFromSunday
  }
}
