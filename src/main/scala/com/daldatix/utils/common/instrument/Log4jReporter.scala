/*
 * Log4jReporter is a ScheduledReporter whose report hands each batch of metrics to an
 * Slf4jReporter built with the same logger and units, so the timing comes from ScheduledReporter
 * and the formatting from Slf4jReporter. The Builder collects the logger and units, starting from
 * a logger named metrics, rates per second and durations in milliseconds, and build passes them to
 * the private constructor.
 */
package com.daldatix.utils.common.instrument

import java.util
import java.util.concurrent.TimeUnit

import com.codahale.metrics._
import org.slf4j.{Logger, LoggerFactory}

/**
 * Reports the metrics of a registry to a logger at a fixed interval, once start is called.
 */
class Log4jReporter private (registry: MetricRegistry, logger: Logger, rateUnit: TimeUnit, durationUnit: TimeUnit)
  extends ScheduledReporter(registry, "log4j-reporter", MetricFilter.ALL, rateUnit, durationUnit) {

  /**
   * Only this reporter's report method is called, from the outer report below.
   */
  private val delegate = Slf4jReporter.forRegistry(registry)
    .outputTo(logger)
    .convertRatesTo(rateUnit)
    .convertDurationsTo(durationUnit)
    .build()

  override def report(gauges: util.SortedMap[String, Gauge[_]],
                      counters: util.SortedMap[String, Counter],
                      histograms: util.SortedMap[String, Histogram],
                      meters: util.SortedMap[String, Meter],
                      timers: util.SortedMap[String, Timer]): Unit =
    delegate.report(gauges, counters, histograms, meters, timers)
}

object Log4jReporter {

  def forRegistry(registry: MetricRegistry): Builder = new Builder(registry)

  /**
   * Each setter returns the builder, so calls can be chained before build.
   */
  class Builder private[Log4jReporter] (registry: MetricRegistry) {
    private var logger: Logger = LoggerFactory.getLogger("metrics")
    private var rateUnit: TimeUnit = TimeUnit.SECONDS
    private var durationUnit: TimeUnit = TimeUnit.MILLISECONDS

    def outputTo(logger: Logger): Builder = { this.logger = logger; this }

    def convertRatesTo(rateUnit: TimeUnit): Builder = { this.rateUnit = rateUnit; this }

    def convertDurationsTo(durationUnit: TimeUnit): Builder = { this.durationUnit = durationUnit; this }

    def build(): Log4jReporter = new Log4jReporter(registry, logger, rateUnit, durationUnit)
  }
}
