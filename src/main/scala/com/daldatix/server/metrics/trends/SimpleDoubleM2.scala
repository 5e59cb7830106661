/*
 * Base for gauge trend measurements that carry one Double; calcTrend wraps it in Some, and the
 * trend heartbeat is one hour, 3600 seconds.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.server.rememberall.measurements.entities.base.{GaugeDST, MeasurementVersion2Base, Searchable, Trend, TrendDataSourceType}

/**
 * Base class for metrics that hold a single Double value.
 */
abstract class SimpleDoubleM2 extends MeasurementVersion2Base with Trend with Searchable {

  override type DataType = Double

  override val dataSourceType: TrendDataSourceType = GaugeDST()

  override def trendHeartbeatSeconds: Int = TimeSpan.fromHours(1).getTotalSeconds.toInt

  override protected def calcTrend: (DataType) => Option[Double] = { data =>
    // Some is used directly, so even NaN gives Some(NaN); None is never returned.
    Some(data.toDouble)
  }
}
