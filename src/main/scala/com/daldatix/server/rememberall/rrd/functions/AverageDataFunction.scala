/*
 * Declares a case object implementing TrendDataFunction over an iterator of values.
 */
package com.daldatix.server.rememberall.rrd.functions

case object AverageDataFunction extends TrendDataFunction {
  override def calc[V](values: Iterator[V]): V = ???
}
