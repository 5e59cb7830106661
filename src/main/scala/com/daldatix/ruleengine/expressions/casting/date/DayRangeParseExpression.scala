/*
 * Finds a configured time-of-day bound for the weekday of an evaluated instant. eval evaluates the
 * date, timezone and day-range arguments, and calls evalWithOption only when both date and
 * timezone are defined. evalWithOption parses the "DAY,HH:MM,HH:MM" strings into a map from
 * weekday to a (from, to) millisecond pair. It then returns the from or to offset, chosen by
 * upper. A weekday absent from the map yields TimeSpan.INFINITE.
 */
package com.daldatix.ruleengine.expressions.casting.date

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.apidata.time.TimeSpan.TimePeriod
import org.joda.time.{DateTime, DateTimeZone}

case class DayRangeParseExpression(date:Expression[Option[TimeSpan]],timezone:Expression[Option[String]],dayRanges:Expression[Seq[String]],upper:Boolean) extends Expression[Option[TimeSpan]] {

  private def parseList(input: Seq[String]): Map[Int, (Long, Long)] = {
    // When a day appears on several lines, toMap keeps the last one.
    input.map(line => parseLine(line)).map(x => (x._1, (x._2, x._3))).toMap
  }

  // Each line has the form "DAY,HH:MM,HH:MM"
  private def parseLine(input: String): (Int, Long, Long) = {
    val splits = input.split(',')
    val day = parseDay(splits(0))
    val from = parseDate(splits(1))
    val to = parseDate(splits(2))
    (day, from, to)
  }

  /**
   * An "HH:MM" string becomes an offset from midnight, e.g. "09:30" gives 9 hour periods plus 30
   * minute periods in milliseconds; malformed text throws.
   */
  private def parseDate(date: String): Long = {
    val splits = date.split(':')
    val hours = splits(0).toInt
    val minutes = splits(1).toInt

    val hoursMillisec = hours * TimePeriod.HOUR.getMillisecondsInPeriod
    val minutesMillisec = minutes * TimePeriod.MINUTE.getMillisecondsInPeriod

    hoursMillisec + minutesMillisec
  }

  /**
   * Numbers follow Joda's dayOfWeek scheme (Monday 1 to Sunday 7), so map keys match the lookup in
   * evalWithOption; an unknown token throws MatchError.
   */
  private def parseDay(day: String): Int = {
    day match {
      case "SUN" => 7
      case "MON" => 1
      case "TUE" => 2
      case "WED" => 3
      case "THU" => 4
      case "FRI" => 5
      case "SAT" => 6
    }
  }

  def evalWithOption(timeSpan:TimeSpan,timezone:String,days:Seq[String],upper:Boolean):TimeSpan = {
    val map: Map[Int, (Long, Long)] = parseList(days)
    // The weekday is taken in the given zone, so one instant can fall on different days.
    val date = new DateTime(timeSpan.toMilliseconds, DateTimeZone.forID(timezone))
    val day = date.dayOfWeek().get()

    if(!map.contains(day)) // If today isn't in the map, than it has an infinite range
      TimeSpan.INFINITE
    else if(upper)  // Otherwise, fetches the value according to the upper flag
      // The result is the bare time-of-day offset, not attached to any date.
      TimeSpan.fromMilliseconds(map(day)._2)
    else
      TimeSpan.fromMilliseconds(map(day)._1)
  }

  override def eval(time: Long): Option[TimeSpan] = {
    val left = date.eval(time)
    val right = timezone.eval(time)
    val days = dayRanges.eval(time)

    if( !right.isEmpty && !left.isEmpty)  Option(evalWithOption(left.get,right.get,days,upper))
    else None
  }
  override def args: Set[Expression[_]] = Set(date,timezone,dayRanges)
}
