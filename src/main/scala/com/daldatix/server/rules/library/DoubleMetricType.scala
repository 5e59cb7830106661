/*
 * Metric type for metrics whose samples are double values.
 */
package com.daldatix.server.rules.library

case object DoubleMetricType extends MetricType
