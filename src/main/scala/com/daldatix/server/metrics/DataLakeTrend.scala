/*
 * Pairs a trend's name and im name with its Measurement.
 */
package com.daldatix.server.metrics

import com.daldatix.server.metrics.trends.Measurement

case class DataLakeTrend(name: String, imName: String, measurement: Measurement)
