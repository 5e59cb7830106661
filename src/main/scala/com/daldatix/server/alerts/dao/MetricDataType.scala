/*
 * Holds the two string constants used as metric data type names.
 */
package com.daldatix.server.alerts.dao

object MetricDataType {
  val double = "double_metric"
  val complex = "complex_metric"
}
