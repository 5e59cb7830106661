package com.daldatix.server.rememberall.rrd.functions

/**
  * A function on [[TrendData]]
  */
trait TrendDataFunction {
  /**
    * Calculate a value.
    *
    * @param values the input dataset
    * @tparam V the value type
    * @return the resulting value
    */
  def calc[V](values: Iterator[V]): V
}
