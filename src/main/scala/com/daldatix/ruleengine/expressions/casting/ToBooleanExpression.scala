package com.daldatix.ruleengine.expressions.casting

import com.daldatix.ruleengine.expressions.Expression

import scala.util.Try

/**
 * Converts an Expression that evaluates to a String into an Expression that evaluates to an optional Boolean.
 * The returned Expression will return None in case the expression in the string parameter will evaluate to None.
 * It will return None in case the string can't be converted to a Boolean as well.
 */
case class ToBooleanExpression(string: Expression[Option[String]]) extends Expression[Option[Boolean]] {
  override def eval(time: Long): Option[Boolean] = string.eval(time) match {
    // Trimming is needed because toBoolean accepts only "true" or "false" in any case, so " TRUE "
    // gives Some(true) and "yes" gives None.
    case Some(s) => Try(s.trim().toBoolean).toOption
    case None => None
  }

  override def args: Set[Expression[_]] = Set(string)
}
