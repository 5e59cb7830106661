package com.daldatix.timeseriesstore.model

/**
 * The time range [from, until] of a query and the step (ms) to evaluate it at.
 */
case class EvalContext(from: Long, until: Long, step: Long = EvalContext.DefaultStep) {
  def start: Long = from

  def end: Long = until
}

object EvalContext {
  /** One minute. */
  final val DefaultStep: Long = 60000L
}
