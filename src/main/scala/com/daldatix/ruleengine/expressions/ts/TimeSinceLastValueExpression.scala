package com.daldatix.ruleengine.expressions.ts

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.server.common.data.TimeSeries

/**
  * Calculates the time that has passed since the time series was last with a value (or with the specified desired value)
  *
  * @param expr           the expression that extracts time series data
  * @param stepExpression the expression that gives the time between two time series items, in milliseconds
  * @param desiredValue   the value to look for, else if not specified will calculate the diff
  *                       since the last time series item that is non empty.
  * @tparam A the type in question
  */
case class TimeSinceLastValueExpression[A](expr: Expression[TimeSeries[A]], stepExpression: Expression[Long], desiredValue: Option[A] = None) extends Expression[Option[TimeSpan]] {
  override def eval(time: Long): Option[TimeSpan] = {
    val ts = expr.eval(time)
    val step = stepExpression.eval(time)
    // Reversed so the index counts items back from the newest one; without a desired value, the
    // newest non-empty item is the match.
    calculateTime(ts.reverse.indexWhere(item => if (desiredValue.isEmpty) item.nonEmpty else desiredValue == item), step)
  }

  override def args: Set[Expression[_]] = Set(expr, stepExpression)

  private def calculateTime(index: Int, step: Long): Option[TimeSpan] = {
    index match {
      case -1 => None
      // Index 0 means the newest item matches, giving zero; index 3 with a 60000 ms step gives
      // 180000 ms.
      case _ => Some(TimeSpan.fromMilliseconds(step * index))
    }
  }
}
