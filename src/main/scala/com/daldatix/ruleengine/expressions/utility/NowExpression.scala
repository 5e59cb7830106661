/*
 * Evaluates to the evaluation time itself, as a millisecond TimeSpan, and never None; it takes no
 * sub-expressions.
 */
package com.daldatix.ruleengine.expressions.utility

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.expressions.Expression

case class NowExpression() extends Expression[Option[TimeSpan]] {
  override def eval(time: Long): Option[TimeSpan] = Some(TimeSpan.fromMilliseconds(time))

  override def args: Set[Expression[_]] = Set()
}
