package com.daldatix.ruleengine.expressions.conditions

import com.daldatix.ruleengine.expressions.Expression

case class Change[A](timeSeries: Expression[Seq[A]], before: Expression[A], after: Expression[A]) extends Condition {
  /** Go over the time series and
    * create a new time series that contains only the points in
    * which the time series had new values. */
  def getTimeSeriesWithoutDuplicates(ts: Seq[A]): List[A] = {
    ts.foldLeft[List[A]](List.empty) { (result: List[A], value: A) =>
      // If the prev value is the same as the next one - drop it
      if (result.lastOption.getOrElse(None) != value) {
        result ::: List(value)
      } else {
        result
      }
    }
  }

  override def eval(time: Long): Option[Boolean] = {
    val values = getTimeSeriesWithoutDuplicates(timeSeries.eval(time))

    if (!values.isEmpty && values.last != None) {
      // Example: [1,1,2] becomes [1,2]; before 1, after 2 gives true. The last value must equal
      // after; before may appear anywhere.
      Some(values.last == after.eval(time) && values.contains(before.eval(time)))
    } else {
      None
    }
  }

  override def args: Set[Expression[_]] = Set(timeSeries, before, after)
}
