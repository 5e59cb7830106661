/*
 * Averages the defined values of a numeric sequence as a Double, skipping None entries and
 * returning None when no defined value remains.
 */
package com.daldatix.ruleengine.expressions.math

import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.ruleengine.expressions.math.AverageExpression._

case class AverageExpression[A: Numeric](numbersExpr: Expression[Iterable[Option[A]]])
                               (implicit numType: Numeric[A])
  extends Expression[Option[Double]] {

  override def eval(time: Long): Option[Double] = {
    val iterable = numbersExpr.eval(time).flatten
    if (iterable.isEmpty) None
    else Some(average(iterable)(numType))
  }

  override def args: Set[Expression[_]] = Set(numbersExpr)
}

object AverageExpression {

  private[expressions] def average[A](numbers: Iterable[A])(implicit numType: Numeric[A]): Double =
    // The sum is converted to Double before dividing, so whole numbers still give a fractional
    // result: 1 and 2 give 1.5.
    numType.toDouble(numbers.sum) / numbers.size

}
