/*
 * Attaches trend output to measurements. A single value or a list of classified values is computed
 * from the measurement's data and paired with its iTime. Both trend traits can only be mixed into
 * MeasurementVersion2Base, and they share a heartbeat, optional bounds and a data source type. The
 * consolidation functions and the data source types are closed sets.
 */
package com.daldatix.server.rememberall.measurements.entities.base

sealed trait TrendBase {
  this: MeasurementVersion2Base =>

  val dataSourceType: TrendDataSourceType

  def trendHeartbeatSeconds: Int

  // NaN means no bound
  def minValue: Double = Double.NaN

  def maxValue: Double = Double.NaN

  type TrendValue = Option[Double]
  type TrendTime = Long
  type TrendDataType = (TrendValue, TrendTime)
}

trait Trend extends TrendBase {
  this: MeasurementVersion2Base =>

  protected def calcTrend: DataType => TrendValue

  /**
   * A def, so calcTrend runs again on every access and is paired with the current iTime.
   */
  def trendValue: TrendDataType = (calcTrend(data), iTime)
}

trait MultipleTrends extends TrendBase {
  this: MeasurementVersion2Base =>

  type TrendClassifier = String

  protected def calcTrend: DataType => List[(TrendClassifier, TrendValue)]

  def trendValue: List[(TrendClassifier, TrendDataType)] =
    // Example: if calcTrend yields List(("a", Some(1.0))) and iTime is 100, the result is
    // List(("a", (Some(1.0), 100))).
    calcTrend(data)
      .map { case (trendClassifier, trendValue) => (trendClassifier, (trendValue, iTime)) }
}

sealed trait TrendConsolidateFunction

case object AverageCF extends TrendConsolidateFunction

case object MinCF extends TrendConsolidateFunction

case object MaxCF extends TrendConsolidateFunction

case object LastCF extends TrendConsolidateFunction

sealed trait TrendDataSourceType {
  def value: String

  /**
   * Printing uses the fixed value, so GaugeDST() prints as "gauge".
   */
  override def toString(): String = value
}

case class GaugeDST() extends TrendDataSourceType {
  override val value: String = "gauge"
}

case class CounterDST() extends TrendDataSourceType {
  override val value: String = "counter"
}

case class DeriveDST() extends TrendDataSourceType {
  override val value: String = "derivative"
}

case class AbsoluteDST() extends TrendDataSourceType {
  override val value: String = "absolute"
}
