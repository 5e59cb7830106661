package com.daldatix.utils.common.instrument

import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.instrument.measures.metrics.TimerMetric

import scala.concurrent.{ExecutionContext, Future}

/**
 * Timers for HTTP routes.
 */
trait AkkaHttpInstrumentation {

  def metricMeasurer: MetricMeasurer

  def findTimer(name: String): TimerMetric = metricMeasurer.getTimer(name)

  /**
   * The timer starts before f is evaluated and stops when the future completes, either way.
   */
  def measureFuture[A](name: String, f: => Future[A])(implicit ec: ExecutionContext): Future[A] = {
    val timer = findTimer(name).time()
    val future = try f catch {
      case e: Throwable =>
        timer.stop()
        throw e
    }
    future.andThen { case _ => timer.stop() }
  }
}
