/*
 * Evaluates the string expression at the requested time and returns every non-overlapping regex
 * match within it, in order.
 */
package com.daldatix.ruleengine.expressions.regex

import com.daldatix.ruleengine.expressions.Expression
import scala.util.matching.Regex

case class RegexExpression(expr: Expression[String], pattern: Regex) extends Expression[Seq[String]] {

  override def eval(time: Long) = pattern.findAllIn(expr.eval(time).toString()).toSeq
  /**
   * Only the input expression is reported as an argument, since the pattern is a fixed value.
   */
  override def args = Set(expr)
}
