/*
 * Base for gauge trend measurements whose data is a list of (label, Double) pairs, each turned
 * into a labelled trend value, with a one-hour heartbeat.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.server.rememberall.measurements.entities.base.{ GaugeDST, MeasurementVersion2Base, MultipleTrends, Searchable, TrendDataSourceType }

/**
 * Base class for metrics that hold Double values keyed by a parameter combination.
 */
abstract class ParamDoubleM2 extends MeasurementVersion2Base with MultipleTrends with Searchable {

  override type DataType = List[(String, Double)]

  override val dataSourceType: TrendDataSourceType = GaugeDST()

  override def trendHeartbeatSeconds: Int = TimeSpan.fromHours(1).getTotalSeconds.toInt

  override protected def calcTrend: (DataType) => List[(String, Option[Double])] = { data =>
    // Option of a primitive Double is never None, so ("a-b", 2.5) becomes ("a-b", Some(2.5)); list
    // order and length are kept.
    data map (item => (item._1, Option(item._2.toDouble)))
  }

  def createCombination(data: DataType, iTime: Long, dTime: Long, expire: Long): ParamDoubleM2
}
