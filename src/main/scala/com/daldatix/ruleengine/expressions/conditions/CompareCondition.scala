package com.daldatix.ruleengine.expressions.conditions

import com.daldatix.ruleengine.expressions.Expression

/**
 * A compare condition. All compare conditions consist of two expressions, and will only evaluate to valid value if
 * both of them are defined
 *
 * @param first first expression
 * @param second second expression
 * @tparam A type returned by first expression
 * @tparam B type returned by second expression (has to the be the same as the first expression)
 */
sealed abstract class CompareCondition[A,B](first: Expression[Option[A]],second: Expression[Option[B]]) (implicit ev: A =:= B) extends Condition {

  override def eval(time: Long): Option[Boolean] = {
    // Both sides are evaluated before either is checked, so second is evaluated even when first is
    // None.
    val firstVal = first.eval(time)
    val secondVal = second.eval(time)
    // Either side undefined gives None rather than false, so callers can tell missing data from a
    // failed comparison.
    if (!firstVal.isEmpty && !secondVal.isEmpty) {
      // ev guarantees that B is the same type as A
      Some(evalCompare(firstVal.get, secondVal.get.asInstanceOf[A]))
    } else None
  }

  /**
   * Being a Set, this holds one element when first and second are equal expressions.
   */
  override def args: Set[Expression[_]] = Set(first, second)

  /**
   * Called only when both sides are defined.
   */
  def evalCompare(first: A, second: A): Boolean
}

/**
 * true if the first expression evaluate to a value greater than the second
 */
case class GreaterThan[A <% Ordered[A],B](first: Expression[Option[A]],second: Expression[Option[B]]) (implicit ev: A =:= B) extends CompareCondition[A,B](first,second) {
  /**
   * Only the sign of compare matters, not its size.
   */
  override def evalCompare(first: A, second: A): Boolean = (first compare second) > 0
}

/**
 * true if the first expression evaluate to a value greater than or equal to the second
 */
case class GreaterThanOrEqual[A <% Ordered[A],B](first: Expression[Option[A]],second: Expression[Option[B]]) (implicit ev: A =:= B) extends CompareCondition[A,B](first,second) {
  override def evalCompare(first: A, second: A): Boolean = (first compare second) >= 0
}

/**
 * true if the first expression evaluate to a value lesser than or equal to the second
 */
case class LesserThanOrEqual[A <% Ordered[A],B](first: Expression[Option[A]],second: Expression[Option[B]]) (implicit ev: A =:= B) extends CompareCondition[A,B](first,second) {
  override def evalCompare(first: A, second: A): Boolean = (first compare second) <= 0
}

/**
 * true if the first expression evaluate to a value lesser than the second
 */
case class LesserThan[A <% Ordered[A],B](first: Expression[Option[A]],second: Expression[Option[B]]) (implicit ev: A =:= B) extends CompareCondition[A,B](first,second) {
  override def evalCompare(first: A, second: A): Boolean = (first compare second) < 0
}

/**
 * true if the first expression is equal to the second
 */
case class Equals[A,B](first: Expression[Option[A]],second: Expression[Option[B]]) (implicit ev: A =:= B) extends CompareCondition[A,B](first,second) {
  /**
   * Uses == rather than an ordering, so A needs no Ordered view.
   */
  override def evalCompare(first: A, second: A): Boolean = first == second
}
