/*
 * Finds where the average of a numeric time series shifts and reports the latest shift. Missing
 * values are dropped first. A CUSUM range test, checked against shuffled copies of the series,
 * splits the series recursively into change points. Each change point then gets the means of the
 * segments on either side of it, and the last change in the requested direction is returned. The
 * companion object builds the expression through up, down or both, and adds helper expressions
 * that read before, after and percentage change from the result.
 */
package com.daldatix.ruleengine.expressions.tools

import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.ruleengine.expressions.tools.ChangeDetectionExpression.{DataAverageChange, DirectionChange}
import com.daldatix.ruleengine.expressions.tools.ChangeDirection.{Both, Direction, Down, Up}

import scala.util.Random

/**
 * Change detection over a time series:
 * Change points are found with a CUSUM test, confirmed by comparing against shuffled copies of the series.
 * The last change point is returned, optionally only one whose average moved in the requested direction.
 */
case class ChangeDetectionExpression private(timeSeries: Expression[Seq[Option[Double]]],
                                             confidenceLevelExpr: Expression[Option[Double]],
                                             direction: Direction) extends Expression[Option[DataAverageChange]] {
  override def args = Set(timeSeries)

  override def eval(time: Long) = {
    // Calling get here throws NoSuchElementException when the confidence expression yields None at
    // this time.
    val confidenceLevel = confidenceLevelExpr.eval(time)
    // Running the last change detection over the time series:
    getLastChange(timeSeries.eval(time), direction, confidenceLevel.get)
  }

  /**
   * The scan starts at 0.0, so the result has one more element than ts. For example, [1, 3] has
   * mean 2, giving deviations [-1, 1] and a result of [0, -1, 0]. An empty ts gives a mean of 0/0,
   * which is NaN.
   */
  private def calcCusum(ts: Seq[Double]): Seq[Double] = {
    val average = ts.sum / ts.size
    ts.map(_ - average).scanLeft(0.0)(_ + _)
  }

  private def calcCusumDiff(ts: Seq[Double]) = {
    val cumsum = calcCusum(ts)
    // The spread of the cumulative sum is the test statistic. A steady series stays near zero,
    // while a level shift pushes the sum far to one side.
    cumsum.max - cumsum.min
  }

  /**
   * A change is accepted when shuffled copies, which lose their time order, mostly show a smaller
   * spread than ts. The cut is then made at the peak of the absolute cumulative sum, and both
   * halves are searched the same way. Offset keeps every index relative to the full series.
   */
  private def updateChangePointList(changePointsIndexes: Set[Int], offset: Int = 0, ts: Seq[Double], confidenceLevel: Double, iterations: Int): Set[Int] = {
    val threshold = calcCusumDiff(ts)
    var confidenceLevelCounter: Int = 0
    // 1 is the first iteration and not 0
    for (i <- 1 to iterations) {
      // Randomize order of ts
      if (calcCusumDiff(Random.shuffle(ts)) < threshold) {
        confidenceLevelCounter += 1
      }
    }
    // The confidence level is read as a percentage. For example, 960 of 1000 shuffles gives 96.0,
    // which passes a level of 95 but not 97.
    if (confidenceLevelCounter * 100.0 / iterations > confidenceLevel) {
      val absCumsum = calcCusum(ts).map(math.abs(_))
      // Because the cumulative sum has a leading zero, index k means a cut after the first k
      // values, so splitAt(k) puts them in the first half.
      val maxIndex = absCumsum.indexOf(absCumsum.max)
      changePointsIndexes ++ Set(offset + maxIndex) ++
        updateChangePointList(changePointsIndexes, offset, ts.splitAt(maxIndex)._1, confidenceLevel, iterations) ++
        updateChangePointList(changePointsIndexes, offset + maxIndex, ts.splitAt(maxIndex)._2, confidenceLevel, iterations)
    } else {
      changePointsIndexes
    }
  }

  private def getChangePoints(ts: Seq[Double], confidenceLevel: Double, iterations: Int = 1000): Set[Int] = {
    val changePointsIndexes: Set[Int] = Set()
    updateChangePointList(changePointsIndexes, 0, ts, confidenceLevel, iterations)
  }

  private def getDirectedChanges(ts: Seq[Double], changes: Seq[Int]): scala.collection.Map[Int, DirectionChange] = {
    var data = ts
    val directedChanges: scala.collection.mutable.Map[Int, DirectionChange] = scala.collection.mutable.Map()
    val maxNumOfIterations = changes.size - 1
    // Indexes are cumulative, turn them to relative locations for split function
    val changesDiff = if (changes.size > 1) changes.head +: (changes.drop(1), changes).zipped.map(_ - _) else changes

    for (i <- 0 until changesDiff.size) {
      val (partA, leftOverData) = data.splitAt(changesDiff(i))
      data = leftOverData
      // The segment after a change runs to the next change, or to the end of the series for the
      // last one.
      val partB = if (i == maxNumOfIterations) leftOverData else leftOverData.splitAt(changesDiff(i + 1))._1

      val partAMean = partA.sum / partA.size
      val partBMean = partB.sum / partB.size
      // Equal means count as Up.
      val theChangeDirection = if (partAMean > partBMean) Down else Up

      directedChanges ++= scala.collection.Map(changes(i) -> DirectionChange(theChangeDirection, DataAverageChange(partAMean, partBMean)))
    }
    return directedChanges.toMap[Int, DirectionChange]
  }

  private def getLastChange(ts: Seq[Option[Double]], direction: Direction, confidenceLevel: Double): Option[DataAverageChange] = {
    // Drop None values from Time Series
    val _ts = ts.flatten

    // get changes points
    val changes: Seq[Int] = getChangePoints(_ts, confidenceLevel).toSeq.sorted
    val directedChanges = getDirectedChanges(_ts, changes)

    if (direction == Both) {
      changes.lastOption.map(directedChanges(_).change)
    } else {
      // Searching the reversed list returns the latest change that moved in the wanted direction.
      changes.reverse.find(directedChanges(_).direction == direction).map(directedChanges(_).change)
    }
  }
}

object ChangeDetectionExpression {

  case class DataAverageChange(val before: Double, val after: Double)

  case class DirectionChange(val direction: Direction, val change: DataAverageChange)

  /**
   * This returns an anonymous object, so a caller has to pick up, down or both to get an
   * expression.
   */
  def apply(timeSeries: Expression[Seq[Option[Double]]], confidenceLevelExpr: Expression[Option[Double]]) = {
    new {
      def up() = new ChangeDetectionExpression(timeSeries, confidenceLevelExpr, Up)

      def down() = new ChangeDetectionExpression(timeSeries, confidenceLevelExpr, Down)

      def both() = new ChangeDetectionExpression(timeSeries, confidenceLevelExpr, Both)
    }
  }

  implicit class ChangeDetectionExpressionHelper(expression: Expression[Option[DataAverageChange]]) {
    def before = new Expression[Option[Double]] {
      override def args = Set(expression)

      override def eval(time: Long) = expression.eval(time).flatMap { x => Some(x.before) }
    }

    def after = new Expression[Option[Double]] {
      override def args = Set(expression)

      override def eval(time: Long) = expression.eval(time).flatMap { x => Some(x.after) }
    }

    def changePercentage = {
      // The change is measured relative to before: 50 to 40 gives 20. A before value of 0 gives
      // Infinity, or NaN if after is also 0.
      def calcChangePercentage(before: Double, after: Double) = (100 * Math.abs(before - after)) / Math.abs(before)

      new Expression[Option[Double]] {
        override def args = Set(expression)

        override def eval(time: Long) = expression.eval(time).flatMap { x => Some(calcChangePercentage(x.before, x.after)) }
      }
    }
  }

}

object ChangeDirection extends Enumeration {
  type Direction = Value
  val Up, Down, Both = Value
}
