package com.daldatix.ruleengine.expressions.casting

import com.daldatix.ruleengine.expressions.Expression

import scala.util.Try

/**
 * Converts an Expression that evaluates to a String into an Expression that evaluates to an optional Double.
 * The returned Expression will return None in case the expression in the string parameter will evaluate to None.
 * It will return None in case the string can't be converted to a Double as well.
 */
case class ToDoubleExpression(string: Expression[Option[String]]) extends Expression[Option[Double]] {

  override def eval(time: Long): Option[Double] = {

    string.eval(time) match {
      // Failures become None rather than exceptions. "NaN" and "Infinity" still parse to Some, so
      // callers may get non-finite values.
      case Some(s) => Try(s.toDouble).toOption
      case None => None
    }
  }

  override def args: Set[Expression[_]] = Set(string)
}
