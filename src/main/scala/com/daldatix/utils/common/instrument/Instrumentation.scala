package com.daldatix.utils.common.instrument

import com.codahale.metrics.MetricRegistry
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

/**
 * Times blocks of code with timers named after the class, e.g. measure("selectTags") in
 * InMemorySnapshotsDao records into "com.daldatix.timeseriesstore.InMemorySnapshotsDao.selectTags".
 */
trait Instrumentation {

  def metricMeasurer: MetricMeasurer

  /**
   * Runs f and records how long it took, also when it throws.
   */
  def measure[A](name: String)(f: => A): A = {
    val timer = metricMeasurer.getTimer(MetricRegistry.name(getClass, name)).time()
    try f finally timer.stop()
  }

  def measure[A](name: String, f: => A)(implicit d: DummyImplicit): A = measure(name)(f)
}
