package com.daldatix.server.rules.library

/**
 * The kind of metric a condition names: StrMetric, DoubleMetric or ObjArrayMetric.
 */
trait MetricType
