/*
 * Truncates an evaluated instant to midnight of its day in the evaluated timezone, returning None
 * unless both date and timezone are defined.
 */
package com.daldatix.ruleengine.expressions.casting.date

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.expressions.Expression
import org.joda.time.{DateTime, DateTimeZone}

case class StartOfTheDayExpression(date:Expression[Option[TimeSpan]],timezone:Expression[Option[String]]) extends Expression[Option[TimeSpan]] {


  def evalWithOption(timeSpan:TimeSpan,timezone:String):TimeSpan = {
    // Midnight is computed in the given zone, so the result depends on the timezone.
    val date: Long = new DateTime(timeSpan.toMilliseconds, DateTimeZone.forID(timezone)).toDateMidnight.getMillis

    TimeSpan.fromMilliseconds(date)
  }

  override def eval(time: Long):Option[TimeSpan] = {
    val left = date.eval(time)
    val right = timezone.eval(time)
    if( !right.isEmpty && !left.isEmpty)  Option(evalWithOption(left.get,right.get))
    else None
  }
  def args: Set[Expression[_]] = Set(date,timezone)
}
