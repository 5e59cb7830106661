package com.daldatix.server.common.data.conditions

import scala.runtime.ScalaRunTime

case class Not(condition: TagsStoreCondition) extends TagsStoreCondition {
  override def toString = s"!$condition"

  /**
   * Not(Not(x)) yields x, and Not(True) yields False.
   */
  override def withoutRedundancies(): TagsStoreCondition = condition.withoutRedundancies match {
    case True => False
    case False => True
    case Not(c) => c
    case _ => this
  }

  override def unary_!(): TagsStoreCondition = condition

  /**
   * A simplified Not may be this object itself, so calling its hashCode would recurse forever.
   */
  override def hashCode(): Int = {
    val c = withoutRedundancies
    // A remaining negation hashes structurally; anything else uses the simplified condition's hash
    if(c.isInstanceOf[Not]) ScalaRunTime._hashCode(c.asInstanceOf[Not]) else c.hashCode()
  }

  override protected def equalsWithoutRedundancies(other: TagsStoreCondition): Boolean = other match {
    case that: Not => (that canEqual this) && condition == that.condition
    case _ => false
  }
}
