/*
 * Tests nextOccurrence for each schedule kind from a fixed Wednesday at 10:30. Each schedule gives
 * the first matching time strictly after the given one. A Once in the past gives None.
 * Out-of-range values throw IllegalArgumentException as soon as the schedule is built.
 */
package com.daldatix.apidata.schedule

import com.daldatix.apidata.schedule.WeekDays._
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

class ScheduleTest {
  // Wednesday 14 February 2024, 10:30
  private val wednesday = new DateTime(2024, 2, 14, 10, 30)

  @Test
  def nextRunIsTheFirstMatchingTimeStrictlyAfterTheGivenOne(): Unit = {
    assertEquals(Some(new DateTime(2024, 2, 14, 11, 0)), Daily(11, 0).nextOccurrence(wednesday))
    // A time equal to the given one does not count, so Daily(10, 30) moves to the next day.
    assertEquals(Some(new DateTime(2024, 2, 15, 10, 30)), Daily(10, 30).nextOccurrence(wednesday))

    // Weekday order in the arguments does not matter. Monday and Friday give the Friday of the
    // same week; Tuesday and Monday give the following Monday, which comes before the next
    // Tuesday.
    assertEquals(Some(new DateTime(2024, 2, 16, 9, 0)), Weekly(9, 0, Monday, Friday).nextOccurrence(wednesday))
    assertEquals(Some(new DateTime(2024, 2, 19, 9, 0)), Weekly(9, 0, Tuesday, Monday).nextOccurrence(wednesday))

    // February 2024 has no 31st
    assertEquals(Some(new DateTime(2024, 3, 31, 8, 0)), Monthly(31, 8, 0).nextOccurrence(new DateTime(2024, 1, 31, 9, 0)))

    // the second Friday of February (the 9th) is past; March starts on a Friday
    assertEquals(Some(new DateTime(2024, 3, 8, 9, 0)), MonthlyRelative(Friday, 2, 9, 0).nextOccurrence(wednesday))
    assertEquals(Some(new DateTime(2024, 3, 4, 9, 0)), MonthlyRelative(Monday, 1, 9, 0).nextOccurrence(wednesday))
    // February and March 2024 have four Mondays; April's fifth is the 29th
    assertEquals(Some(new DateTime(2024, 4, 29, 9, 0)), MonthlyRelative(Monday, 5, 9, 0).nextOccurrence(wednesday))

    // A Once time one minute before the given one has no next occurrence.
    assertEquals(None, Once(wednesday.minusMinutes(1)).nextOccurrence(wednesday))
  }

  @Test
  def timesOutsideTheirRangeAreRejected(): Unit = {
    // Each maker is a function, so the constructor runs inside the try. Hour 24, minute 60, day 32
    // and a sixth weekday of the month are all out of range.
    for (make <- Seq(() => Daily(24, 0), () => Weekly(9, 60, Monday), () => Monthly(32, 0, 0), () => MonthlyRelative(Monday, 6, 0, 0)))
      try { make(); fail("accepted") } catch { case _: IllegalArgumentException => }
  }
}
