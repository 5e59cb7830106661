package com.daldatix.ruleengine.expressions.math

import com.daldatix.ruleengine.expressions.Expression

/**
  * An expression which evaluates to the min or max value of the Seq that is returned from the given expression.
  *
  * @param expr the expression that will evaluate to Seq[ Option[A] ], whose values must be viewable as Ordered[A]
  */
abstract class MinMaxExpression[A <% Ordered[A]](expr: Expression[Seq[Option[A]]]) extends Expression[Option[A]] {

  override def eval(time: Long): Option[A] = {
    // Nones are dropped so missing values never take part in the comparison.
    val seq = expr.eval(time).collect { case Some(i) => i }
    // min and max throw on an empty Seq, so empty or all-None input yields None instead.
    if (seq.isEmpty) None
    else Some(evalWithoutNones(seq))
  }

  override def args: Set[Expression[_]] = Set(expr)

  /**
   * Only called with a non-empty Seq that holds no Nones.
   */
  protected def evalWithoutNones(noNones: Seq[A]): A
}

/**
  * An expression which evaluates to the minimal value of the Seq that is returned from the given expression.
  *
  * @param expr the expression that will evaluate to Seq[ Option[A] ]
  */
case class MinExpression[A <% Ordered[A]](expr: Expression[Seq[Option[A]]]) extends MinMaxExpression[A](expr) {
  override protected def evalWithoutNones(noNones: Seq[A]): A = noNones.min
}

/**
  * Same as [[MinExpression]] but takes the maximal value instead of minimal.
  */
case class MaxExpression[A <% Ordered[A]](expr: Expression[Seq[Option[A]]]) extends MinMaxExpression[A](expr) {
  override protected def evalWithoutNones(noNones: Seq[A]): A = noNones.max
}
