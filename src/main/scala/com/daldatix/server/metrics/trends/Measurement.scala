/*
 * Pairs a trend measurement with its name, imName and display units.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.trends.TrendMeasurement

case class Measurement(name: String, imName: String, displayUnits: DisplayUnits, measurement: TrendMeasurement)
