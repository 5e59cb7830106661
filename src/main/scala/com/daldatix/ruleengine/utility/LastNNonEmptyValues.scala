/*
 * An expression evaluating to up to lastN final flattened values of a time series.
 */
package com.daldatix.ruleengine.utility

import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.server.common.data.TimeSeries

case class LastNNonEmptyValues[A](expr: Expression[TimeSeries[A]], lastN: Int) extends Expression[Seq[A]] {
  override def eval(time: Long): Seq[A] = {
    // takeRight returns all values when fewer than lastN exist.
    expr.eval(time).flatten.takeRight(lastN)
  }

  override def args: Set[Expression[_]] = Set(expr)
}
