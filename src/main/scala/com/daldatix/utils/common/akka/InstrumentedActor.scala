package com.daldatix.utils.common.akka

import akka.actor.Actor
import com.daldatix.utils.common.instrument.Instrumentation

/**
 * An actor that measures with its [[com.daldatix.utils.common.instrument.measures.MetricMeasurer]].
 */
trait InstrumentedActor extends Instrumentation {
  this: Actor =>
}
