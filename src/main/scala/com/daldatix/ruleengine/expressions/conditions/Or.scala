package com.daldatix.ruleengine.expressions.conditions

import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.ruleengine.expressions.core.ConstantExpression

object Or {
  def apply(conditions: Seq[Condition]): Condition = {
    // An empty list yields an unknown result (None), not false.
    if (conditions.isEmpty) new ConstantExpression(None) {}
    else if (conditions.size == 1) conditions.head
    else Or(conditions.head, conditions.tail.head, conditions.tail.tail: _*)
  }
}

/**
  * An expression that work like the boolean OR operator but with three-value boolean logic.
  *
  * @param first  the first condition to OR
  * @param second the second condition to OR
  * @param rest   optional other conditions to OR
  */
case class Or(first: Condition, second: Condition, rest: Condition*) extends Condition {
  private def conditions = (Seq(first) :+ second) ++ rest

  override def eval(time: Long): Option[Boolean] = {
    // Starts from false, which leaves OR unchanged. Once a condition is true, later conditions are
    // not evaluated.
    conditions.foldLeft[Option[Boolean]](Option(false)) {
      case (currentStatus, nextCondition) =>
        currentStatus match {
          case opt@Some(true) => opt
          case opt@Some(false) => nextCondition.eval(time)
          // From an unknown state, only a true condition decides the result. False stays unknown.
          case _ if nextCondition.eval(time) == Some(true) => Some(true)
          case _ => None
        }
    }
  }

  /**
   * Building a set drops duplicate conditions.
   */
  override def args: Set[Expression[_]] = conditions.toSet
}
