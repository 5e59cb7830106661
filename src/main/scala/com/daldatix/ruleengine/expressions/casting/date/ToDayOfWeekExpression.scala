/*
 * Maps an evaluated DateTime to its day-of-week number, Monday 1 through Sunday 7.
 */
package com.daldatix.ruleengine.expressions.casting.date

import com.daldatix.ruleengine.expressions.Expression
import org.joda.time.DateTime

case class ToDayOfWeekExpression(timeInMilliseconds:Expression[Option[DateTime]])  extends  Expression[Option[Int]]{

  override def eval(time: Long): Option[Int] =  {
    // If the argument evaluates to None, get throws instead of returning None.
    val left: DateTime = timeInMilliseconds.eval(time).get
    Option(left.dayOfWeek().get())
  }

  override def args: Set[Expression[_]] = Set(timeInMilliseconds)
}
