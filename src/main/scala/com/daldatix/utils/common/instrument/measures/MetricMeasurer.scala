package com.daldatix.utils.common.instrument.measures

import com.codahale.metrics.{Meter, MetricRegistry}
import com.daldatix.utils.common.instrument.measures.metrics.TimerMetric

/**
 * Gives named metrics of one registry; a name asked for again gives the same metric.
 */
class MetricMeasurer(val registry: MetricRegistry) {

  def getTimer(name: String): TimerMetric = new TimerMetric(registry.timer(name))

  def getMeter(name: String): Meter = registry.meter(name)
}

/**
 * A measurer whose metrics are kept in a registry of its own that nothing reads.
 */
object EmptyMeasurer extends MetricMeasurer(new MetricRegistry)
