/*
 * Filters a time-evaluated string sequence down to elements containing a pattern match.
 */
package com.daldatix.ruleengine.expressions

case class Regex(timeSeries: Expression[Seq[String]], pattern: Expression[String]) extends SeqExpression[String] {
  override def eval(time: Long): Seq[String] = {
    val regex = pattern.eval(time).r
    // findFirstIn searches anywhere in each string, so pattern "b" keeps "abc".
    timeSeries.eval(time) filter { s => regex.findFirstIn(s).isDefined }
  }

  override def args: Set[Expression[_]] = Set(timeSeries, pattern)
}
