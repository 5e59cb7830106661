/*
 * Marks which scopes have a time-series median that stands out from the group. eval selects the
 * scopes for one series and takes the median of each scope's values. It then sets a baseline from
 * those medians and adds a Boolean flag to each scope under an invisible key in this expression's
 * namespace. isTimeSeriesOdd reads that flag back later as a per-scope condition.
 */
package com.daldatix.ruleengine.expressions.tools

import com.daldatix.ruleengine.Scope.{Scope, ScopeValueHelper}
import com.daldatix.ruleengine.expressions.conditions.Condition
import com.daldatix.ruleengine.expressions.data.{SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.math.MedianExpression
import com.daldatix.ruleengine.expressions.scope.ScopableExpression
import com.daldatix.ruleengine.expressions.{EvaluationException, Expression}
import com.daldatix.ruleengine.InvisibleScopeKey

case class OddOneOutExpression(absoluteDistanceExpr: Expression[Option[scala.Double]],
                               percentageDistanceExpr: Expression[Option[scala.Double]],
                               alertExceededLowValues : Boolean = false,
                               timeSeriesExp: SelectTimeSeriesExpression[scala.Double]) extends Expression[Set[Scope]] {

  override def eval(time: Long): Set[Scope] = {
    // The flag key is built from a single series name, so selections naming several series are
    // rejected.
    if (timeSeriesExp.timeSeriesNames.size>1)
      throw new EvaluationException(s"There is more than one time series name")

    val absoluteDistance = absoluteDistanceExpr.eval(time)
    val percentageDistance = percentageDistanceExpr.eval(time)

    val scopes = timeSeriesExp.eval(time)
    val timeSeriesMetricName = timeSeriesExp.timeSeriesNames.head
    // flatten drops missing points, and scopes left with no values get no median and so no flag in
    // the result.
    val medians = scopes.map(scp => scp -> TimeSeriesExpression.getTimeSeries[scala.Double](scp, timeSeriesMetricName).flatten)
      .filterNot { case (scope, timeSeries) => timeSeries.isEmpty }
      .map { case (scope, timeSeries) => scope -> MedianExpression.median(timeSeries) }
      .toMap

    val baseLineComparison = medians.size match {
      case 0 => None
      // With medians 10 and 30 the baseline is 10, so only the scope with median 30 can be flagged
      // as high.
      case 2 => Some(medians.values.min) // return the smaller median value when there are only 2 values.
      case _ => Some(MedianExpression.median(medians.values)) // return the Median value for the median of medians.
    }

    if (baseLineComparison.isEmpty)
      return Set()

    // Flag every scope with whether its median is an outlier compared to the baseline.
    medians.map { case (scope, median) => scope + (InvisibleScopeKey(timeSeriesMetricName, Some(OddOneOutExpression.NAMESPACE)) -> isOutOfRange(baseLineComparison.get, median, absoluteDistance.get, percentageDistance.get)) }.toSet
  }

  override def args: Set[Expression[_]] = Set(absoluteDistanceExpr, percentageDistanceExpr, timeSeriesExp)

  /**
   * A value is flagged only when it passes both the absolute and the relative distance check, and
   * it must be at or above the baseline unless alertExceededLowValues is set. For example,
   * baseline 10, value 13, absolute 2 and percentage 0.25 gives 3 >= 2 and 0.3 >= 0.25, so it is
   * flagged.
   */
  private def isOutOfRange(baseLineComparison: Double, value: Double, absoluteDistance: Double, percentageDistance: Double): Boolean = {
    val isBaseLineComparFarInAbsDistance = Math.abs(baseLineComparison - value) >= absoluteDistance
    val isBaseLineComparFarInPercenDistance = Math.abs(baseLineComparison - value) / baseLineComparison >= percentageDistance
    val isAlertLowValuesOrSmallerThanBaseLine = alertExceededLowValues || value>=baseLineComparison

    isAlertLowValuesOrSmallerThanBaseLine && isBaseLineComparFarInAbsDistance && isBaseLineComparFarInPercenDistance;
  }
}

object OddOneOutExpression {
  private val NAMESPACE = "OddOneOutFlag"

  def isTimeSeriesOdd(tsName:String): ScopableExpression[Option[Boolean]] with Condition = new ScopableExpression[Option[Boolean]] {
    override def args: Set[Expression[_]] = Set()

    // Gives None when the scope carries no flag for tsName or the stored value is not a Boolean.
    override def evalWithScope(time: Long, scope: Scope): Option[Boolean] = scope.getInvisible(tsName, Some(NAMESPACE)).collect { case flag: Boolean => flag }
  }
}
