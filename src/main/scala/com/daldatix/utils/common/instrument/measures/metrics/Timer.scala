package com.daldatix.utils.common.instrument.measures.metrics

import com.codahale.{metrics => codahale}

/**
 * A running measurement of a [[TimerMetric]]; stop records the time since it was started.
 */
class Timer private[metrics] (context: codahale.Timer.Context) {

  /**
   * @return the elapsed time in nanoseconds
   */
  def stop(): Long = context.stop()
}

/**
 * A named timer of the registry; every measurement starts with time.
 */
class TimerMetric(timer: codahale.Timer) {
  def time(): Timer = new Timer(timer.time())
}
