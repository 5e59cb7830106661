/*
 * Evaluates two-operand arithmetic over optional numbers of any Numeric type, evaluating both
 * operand expressions at the same time. The result is None unless both operands are present and
 * finite; otherwise each subclass applies its own operator through evalWithoutOption. The base
 * class owns operand evaluation, the validity check and the args report, so subclasses only define
 * the operator.
 */
package com.daldatix.ruleengine.expressions.math

import com.daldatix.ruleengine.expressions.Expression

sealed abstract class BinaryNumericExpression[A: Numeric](
    leftOperandExpr: Expression[Option[A]],
    rightOperandExpr: Expression[Option[A]])
  extends Expression[Option[A]] {

  /**
   * Shared with subclasses so each operator reaches plus, minus, times or zero without its own
   * implicit lookup.
   */
  protected val num = implicitly[Numeric[A]]

  override def eval(time: Long): Option[A] = {
    val left = leftOperandExpr.eval(time)
    val right = rightOperandExpr.eval(time)

    // Both operands are evaluated before this check, so the right side runs even when the left is
    // None; the get calls cannot fail because isValid accepts only Some.
    if (isValid(left) && isValid(right))
      evalWithoutOption(left.get, right.get)
    else
      None
  }
  
  override def args: Set[Expression[_]] = Set(leftOperandExpr, rightOperandExpr)

  protected def evalWithoutOption(left: A, right: A): Option[A]

  // A value is usable only when present and finite
  private def isValid(optionalNumber: Option[A]): Boolean = optionalNumber match {
    case Some(number) =>
      // Every type is tested through its Double form, so a BigInt too large for Double becomes
      // Infinity and is rejected.
      val toDouble = num.toDouble(number)
      !toDouble.isNaN && toDouble != Double.PositiveInfinity && toDouble != Double.NegativeInfinity
    case None => false
  }
}

case class PlusExpression[A: Numeric](
    leftOperandExpr: Expression[Option[A]],
    rightOperandExpr: Expression[Option[A]])
  extends BinaryNumericExpression[A](leftOperandExpr, rightOperandExpr) {

  override protected def evalWithoutOption(left: A, right: A): Option[A] = Some(num.plus(left, right))
}

case class MinusExpression[A: Numeric](
    leftOperandExpr: Expression[Option[A]],
    rightOperandExpr: Expression[Option[A]])
  extends BinaryNumericExpression[A](leftOperandExpr, rightOperandExpr) {

  override protected def evalWithoutOption(left: A, right: A): Option[A] = Some(num.minus(left, right))
}

case class DivExpression[A: Numeric](
    leftOperandExpr: Expression[Option[A]],
    rightOperandExpr: Expression[Option[A]])
  extends BinaryNumericExpression[A](leftOperandExpr, rightOperandExpr) {

  // Division by zero gives None; integral types use truncating division, others divide in their own type
  override protected def evalWithoutOption(left: A, right: A): Option[A] =
    if (right == num.zero)
      None
    else
      // Fractional is matched first, so Double 7.0 / 2.0 gives 3.5 while Int 7 / 2 gives 3.
      num match {
        case f: Fractional[A] @unchecked => Some(f.div(left, right))
        // quot truncates toward zero, so -7 and 2 give -3.
        case i: Integral[A] @unchecked => Some(i.quot(left, right))
        case _ => Some((num.toDouble(left) / num.toDouble(right)).asInstanceOf[A])
      }
}

case class TimesExpression[A: Numeric](
    leftOperandExpr: Expression[Option[A]],
    rightOperandExpr: Expression[Option[A]])
  extends BinaryNumericExpression[A](leftOperandExpr, rightOperandExpr) {

  override protected def evalWithoutOption(left: A, right: A): Option[A] = Some(num.times(left, right))
}
