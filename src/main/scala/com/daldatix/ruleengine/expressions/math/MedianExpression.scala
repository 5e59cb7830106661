package com.daldatix.ruleengine.expressions.math

import com.daldatix.ruleengine.expressions.{EvaluationException, Expression}

/**
  * An expression which evaluates to the median of the values returned from the given expression.
  *
  * @param numbersExpr the expression that will evaluate to lists of optional numbers
  */
case class MedianExpression[A: Numeric](numbersExpr: Expression[Iterable[Option[A]]])(implicit numType: Numeric[A]) extends Expression[Option[Double]] {
  override def eval(time: Long): Option[Double] = {
    val numbers = numbersExpr.eval(time).flatten
    // Checked here so empty or all-None input gives None rather than the exception median throws.
    if (numbers.isEmpty) None
    else Some(MedianExpression.median(numbers)(numType))
  }

  override def args: Set[Expression[_]] = Set(numbersExpr)
}

object MedianExpression {
  private[expressions] def median[A](numbers: Iterable[A])(implicit numType: Numeric[A]): Double = {
    val size = numbers.size
    if (size < 1) throw new EvaluationException(s"Can't calculate median on series shorter than 1, series size: $size")

    val sorted = numbers.toSeq.sorted
    val halfSize = sorted.size / 2

    sorted.size % 2 match {
      // Even size uses the two middle values, e.g. sorted 1,3,5,7: halfSize 2 picks 5 and 3. Equal
      // middles collapse into one Set element.
      case 0 => AverageExpression.average(Set(numType.toDouble(sorted(halfSize)), numType.toDouble(sorted(halfSize - 1))))
      // Odd size, e.g. 1,3,5 gives index 1, value 3.
      case 1 => numType.toDouble(sorted(sorted.size / 2))
    }
  }
}
