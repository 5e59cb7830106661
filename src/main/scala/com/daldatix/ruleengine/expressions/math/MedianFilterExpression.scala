package com.daldatix.ruleengine.expressions.math

import com.daldatix.ruleengine.expressions.{EvaluationException, Expression}
import com.daldatix.server.common.data.TimeSeries

/**
  * Applies median filtering to a time series
  *
  * @param timeSeries the time series to operate on
  * @param windowSize the size of the filter's window
  */
case class MedianFilterExpression(timeSeries:Expression[TimeSeries[Double]], windowSize:Int = 5) extends Expression[TimeSeries[Double]] {
  /**
   * Even sizes round up to the next odd one, so the window is always 2 * halfWindowSize + 1 items
   * centred on the index: 4 and 5 both give 2, a five-item window.
   */
  private val halfWindowSize = (windowSize + (if (windowSize % 2 == 0) 1 else 0)) / 2

  override def eval(time:Long): TimeSeries[Double] = {
    // Verify params
    if (windowSize < 1)
      throw new EvaluationException(s"Window size is too small: $windowSize")

    // Get actual time series
    val ts = timeSeries.eval(time)

    // Run median filtering
    for {
      i <- 0 until ts.size
    } yield {
      ts(i).map(n => {
        // Find the window around the item
        getWindow(ts, i) match {
          case Some(window) => {
            // We have a full window, find and return the median
            filterWindow(window)
          }
          case None => {
            // We are missing some items from the window because we are at the edges, return the original item
            n
          }
        }
      })
    }
  }

  override def args = Set(timeSeries)

  private def filterWindow(window:TimeSeries[Double]) = {
    // Missing entries are dropped, so the median uses only present values; the centre item is
    // present, so sorted is never empty.
    val sorted = window.flatten.sorted
    val halfSize = sorted.size / 2
    if (sorted.size % 2 == 0)
      // With an even count, take the mean of the two middle values.
      AverageExpression.average(Set(sorted(halfSize), sorted(halfSize - 1)))
    else
      sorted(halfSize)
  }

  private def getWindow(ts:TimeSeries[Double], index:Int): Option[TimeSeries[Double]] = {
    val isOutOfBound = index < halfWindowSize || index > ts.size - 1 - halfWindowSize

    if (isOutOfBound) None else Some(ts.slice(index - halfWindowSize, index + halfWindowSize + 1))
  }
}
