package com.daldatix.apidata.schedule

import org.joda.time.DateTime
import com.daldatix.apidata.schedule.WeekDays.{DAYS_IN_WEEK, Day}
import com.daldatix.apidata.time.JodaTimeExtensions._

import scala.collection.SortedSet

object Schedule {

  val MINUTES_LOWER_RANGE = 0
  val MINUTES_UPPER_RANGE = 59
  val HOURS_LOWER_RANGE = 0
  val HOURS_UPPER_RANGE = 23
  val DAYS_LOWER_RANGE = 1
  val DAYS_UPPER_RANGE = 31
  val WEEKS_LOWER_RANGE = 1
  val WEEKS_UPPER_RANGE = 5

  val MINUTES_ERROR_MSG = s"minute must be between $MINUTES_LOWER_RANGE to $MINUTES_UPPER_RANGE (inclusive)"
  val HOURS_ERROR_MSG = s"hour must be between $HOURS_LOWER_RANGE to $HOURS_UPPER_RANGE (inclusive)"
  val DAYS_ERROR_MSG = s"days must be between $DAYS_LOWER_RANGE to $DAYS_UPPER_RANGE (inclusive)"
  val WEEKS_ERROR_MSG = s"weeks must be between $WEEKS_LOWER_RANGE to $WEEKS_UPPER_RANGE (inclusive)"

  def verify(value: Int) = new {
    private def verifyRange(value: Int, lower: Int, upper: Int, message: => String) =
      require(value >= lower && value <= upper, message)

    def inMinutesRange(): Unit = verifyRange(value, MINUTES_LOWER_RANGE, MINUTES_UPPER_RANGE, MINUTES_ERROR_MSG)
    def inHoursRange(): Unit = verifyRange(value, HOURS_LOWER_RANGE, HOURS_UPPER_RANGE, HOURS_ERROR_MSG)

    def inDaysRange(): Unit = verifyRange(value, DAYS_LOWER_RANGE, DAYS_UPPER_RANGE, DAYS_ERROR_MSG)
    def inWeeksRange(): Unit = verifyRange(value, WEEKS_LOWER_RANGE, WEEKS_UPPER_RANGE, WEEKS_ERROR_MSG)
  }

}

sealed trait Schedule {
  val scheduleType: ScheduleType.ScheduleType
  def isReoccurring: Boolean
  def nextOccurrence(after: DateTime = DateTime.now): Option[DateTime]
}
sealed trait NonReoccurringSchedule extends Schedule { override def isReoccurring = false }
sealed trait ReoccurringSchedule extends Schedule { override def isReoccurring = true }

/**
  * Execute a script once at a certain time and date
  * @param date The exact date and time of the execution
  */
final case class Once(date: DateTime) extends NonReoccurringSchedule {
  override val scheduleType = ScheduleType.Once
  /**
   * isBefore is strict, so a date equal to `after` is still returned.
   */
  override def nextOccurrence(after: DateTime): Option[DateTime] = if (date.isBefore(after)) None else Some(date)
}

/**
  * Execute a script every day at a certain time
  * @param hour The hour of the execution
  * @param minutes The minutes of the execution
  */
final case class Daily(hour: Int, minutes: Int) extends ReoccurringSchedule {
  import Schedule._
  verify(hour).inHoursRange()
  verify(minutes).inMinutesRange()

  override val scheduleType = ScheduleType.Daily

  override def nextOccurrence(after: DateTime): Option[DateTime] = {
    val occurrence = new DateTime(after.getYear, after.getMonthOfYear, after.getDayOfMonth, hour, minutes)
    // isAfter is strict, so an `after` exactly on the scheduled minute moves to the next day.
    if (occurrence.isAfter(after)) Some(occurrence) else Some(occurrence.plusDays(1))
  }
}

/**
  * Execute a script every week on specific days of the week and at a certain time
  * @param hour The hour of the execution
  * @param minutes The minutes of the execution
  * @param days The days of the week on which to execute
  */
final case class Weekly(hour: Int, minutes: Int, days: SortedSet[Day]) extends ReoccurringSchedule {
  import Schedule._
  verify(hour).inHoursRange()
  verify(minutes).inMinutesRange()

  override val scheduleType = ScheduleType.Weekly

  /**
   * Days are tried in ascending value order, so the earliest remaining day this week wins. If none
   * is still ahead, the first day is pushed 7 days into the next week. An empty days set gives
   * None.
   */
  override def nextOccurrence(after: DateTime): Option[DateTime] = {
    val dateBeforeWeek = after.minusDays(after.dayOfWeekFromSunday)
    val daysBeforeWeek = dateBeforeWeek.dayOfMonth.get

    // Offsets are added to this date by day value, Sunday being 1 and Saturday 7.
    val stripped = new DateTime(dateBeforeWeek.getYear, dateBeforeWeek.getMonthOfYear, daysBeforeWeek, hour, minutes)

    days.collectFirst {
      case day if stripped.plusDays(day.value).isAfter(after) => stripped.plusDays(day.value)
    }.orElse(days.headOption.map(day => stripped.plusDays(DAYS_IN_WEEK + day.value)))
  }
}

/**
  * Execute a script every month on a certain day and at a certain time
  * @param day The day of the month on which to execute
  * @param hour The hour of the execution
  * @param minutes The minutes of the execution
  */
final case class Monthly(day: Int, hour: Int, minutes: Int) extends ReoccurringSchedule {
  import Schedule._
  verify(day).inDaysRange()
  verify(hour).inHoursRange()
  verify(minutes).inMinutesRange()

  override val scheduleType = ScheduleType.Monthly

  override def nextOccurrence(after: DateTime): Option[DateTime] = {
    val stripped = new DateTime(after.getYear, after.getMonthOfYear, 1, 0, 0)

    // We need to loop since the current month may not have enough days
    def loop(stripped: DateTime) : DateTime = {
      // The time is added to midnight of the first, so it is built by adding days, hours and
      // minutes rather than set directly.
      lazy val suggested = stripped.plusDays(day - 1).plusHours(hour).plusMinutes(minutes)

      if ((stripped.dayOfMonth.getMaximumValue >= day) // make sure you can add that many days to the current month
        && suggested.isAfter(after)) suggested else loop(stripped.plusMonths(1))
    }

    Some(loop(stripped))
  }
}

/**
  * Similar to Monthly but specifies occurrence of a week day instead of
  * a date.
  * An example for using this class is running a script at the second Monday of each month.
  * @param day The day of the week on which to execute
  * @param dayOccurrence Which occurrence of the day in a month to execute (1-5)
  * @param hour The hour of the execution
  * @param minutes The minutes of the execution
  */
final case class MonthlyRelative(day: Day, dayOccurrence: Int, hour: Int, minutes: Int) extends ReoccurringSchedule {
  import Schedule._
  verify(dayOccurrence).inWeeksRange()
  verify(hour).inHoursRange()
  verify(minutes).inMinutesRange()

  override val scheduleType = ScheduleType.MonthlyRelative

  /**
   * dayOfMonth finds the date of the dayOccurrence-th `day` from how many week days fall in the
   * month's first week. With 3 days in the first week, Friday (6) is among them since 6 > 7 - 3,
   * so occurrence 2 gives 7 * 0 + 3 + 6 = 9; Monday (2) is not, so occurrence 1 gives 7 * 0 + 3 +
   * 2 = 5.
   */
  override def nextOccurrence(after: DateTime): Option[DateTime] = {
    def dayOfMonth(stripped: DateTime): Int = {
      val numberOfDaysInFirstWeek = stripped.daysInFirstWeek
      val dayAppearsOnFirstWeek = day.value > DAYS_IN_WEEK - numberOfDaysInFirstWeek

      if (dayAppearsOnFirstWeek)
        DAYS_IN_WEEK * (dayOccurrence - 2) + numberOfDaysInFirstWeek + day.value
      else
        DAYS_IN_WEEK * (dayOccurrence - 1) + numberOfDaysInFirstWeek + day.value
    }

    val stripped = new DateTime(after.getYear, after.getMonthOfYear, 1, hour, minutes)

    // We need to loop since days may not "fit" in the current month
    def loop(stripped: DateTime) : DateTime = {
      val suggested = stripped.plusDays(dayOfMonth(stripped) - 1)

      // Each step moves to the next month and recomputes the date, since the first week differs
      // between months.
      if (suggested.getMonthOfYear == stripped.getMonthOfYear && suggested.isAfter(after)) suggested
      else loop(stripped.plusMonths(1))
    }

    Some(loop(stripped))
  }
}

/**
  * Run the script immediately when the service loads / at boot time
  */
case object RunOnServiceStart extends NonReoccurringSchedule {
  override val scheduleType = ScheduleType.RunOnServiceStartup
  override def nextOccurrence(after: DateTime): Option[DateTime] = None
}

/**
  * Run the script at the first idle window of the device
  */
case object RunOnDeviceIdle extends NonReoccurringSchedule {
  override val scheduleType = ScheduleType.RunOnDeviceIdle
  override def nextOccurrence(after: DateTime): Option[DateTime] = None
}

object ScheduleType extends Enumeration {
  /**
   * flag is a single bit per type, while the Enumeration id comes from declaration order.
   */
  protected case class Val(flag: Int, name: String) extends super.Val

  type ScheduleType = Val

  val Once = Val(0, "once")
  val Daily = Val(1, "daily")
  val Weekly = Val(2, "weekly")
  val Monthly = Val(4, "monthly")
  val MonthlyRelative = Val(8, "monthly-relative")
  val RunOnServiceStartup = Val(16, "on-service-startup")
  val RunOnDeviceIdle = Val(32, "on-device-idle")
}

object WeekDays {
  val DAYS_IN_WEEK = 7

  /**
   * flag is a bit mask for fromFlags, and value is the 1-based position used for ordering and date
   * offsets.
   */
  sealed case class DayValue(flag: Int, value: Int, description: String)

  type Day = DayValue

  object Ordering extends Ordering[Day] {
    override def compare(x: Day, y: Day): Int = {
      x.value.compareTo(y.value)
    }
  }

  val Sunday = DayValue(1, 1, "Sunday")
  val Monday = DayValue(2, 2, "Monday")
  val Tuesday = DayValue(4, 3, "Tuesday")
  val Wednesday = DayValue(8, 4, "Wednesday")
  val Thursday = DayValue(16, 5, "Thursday")
  val Friday = DayValue(32, 6, "Friday")
  val Saturday = DayValue(64, 7, "Saturday")

  val values = SortedSet[Day](Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, Saturday)(Ordering)

  /**
   * A day is kept only if its whole bit is set. For example, flags 3 (bits 1 and 2) give Sunday
   * and Monday.
   */
  def fromFlags(flags: Int): SortedSet[Day] = values.filter(v => (flags & v.flag) == v.flag)
  def fromValues(dayValues: Int*): SortedSet[Day] = values.filter(v => dayValues.contains(v.value))
}

object Weekly {
  implicit val dayOrdering = WeekDays.Ordering
  /**
   * Duplicate days collapse in the SortedSet, and the days are ordered by value, not by argument
   * order.
   */
  def apply(hour: Int, minutes: Int, days: Day*) = new Weekly(hour, minutes, SortedSet[Day](days: _*))
}
