package com.daldatix.ruleengine.expressions.conditions

import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.ruleengine.expressions.core.ConstantExpression

case class And(first: Condition, second: Condition, rest: Condition*) extends Condition {
  override def eval(time: Long): Option[Boolean] =
    // Starts at true so all-true gives true; once the status is false, later conditions are never
    // evaluated.
    conditions.foldLeft(Option(true))((currentStatus: Option[Boolean], nextCondition: Condition) =>
      currentStatus match {
        case Some(false) => Option(false)   // If one of the conditions is false the result is false
        case Some(true) => nextCondition.eval(time) // If the current status is true the status is dependant of the next condition
        case None => nextCondition.eval(time) match {   // If the current status is unknown it can either stay unknown or become false
          case Some(false) => Some(false)
          case _ => None
        }
      })

  override def args: Set[Expression[_]] = conditions.toSet

  private def conditions: Seq[Condition] = (Seq(first) :+ second) ++ rest
}

object And {
  def apply(conditions: Seq[Condition]): Condition = {
    if (conditions.isEmpty) {
      // An empty list yields a constant built from None, not a condition that is always true.
      new ConstantExpression(None) with Condition
    } else if (conditions.size == 1) {
      conditions.head
    } else {
      And(conditions.head, conditions.tail.head, conditions.tail.tail: _*)
    }
  }
}
