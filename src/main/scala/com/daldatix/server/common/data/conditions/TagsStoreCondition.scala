package com.daldatix.server.common.data.conditions

import scala.runtime.ScalaRunTime

/**
 * A condition over the tags of an entity in the tags store. Conditions compare equal when their
 * simplified forms do, so And(a, True) equals a.
 */
trait TagsStoreCondition extends scala.Equals {

  /**
   * The simplified form of this condition; a plain condition is already simplified.
   */
  def withoutRedundancies: TagsStoreCondition = this

  protected def equalsWithoutRedundancies(other: TagsStoreCondition): Boolean

  override def equals(other: Any): Boolean = other match {
    case that: TagsStoreCondition => withoutRedundancies.equalsWithoutRedundancies(that.withoutRedundancies)
    case _ => false
  }

  def &(other: TagsStoreCondition, nonRedundantHint: Boolean = false): TagsStoreCondition = And(Seq(this, other), nonRedundantHint)

  def |(other: TagsStoreCondition, nonRedundantHint: Boolean = false): TagsStoreCondition = Or(Seq(this, other), nonRedundantHint)

  /**
   * And of both conditions, simplified.
   */
  def &*(other: TagsStoreCondition): TagsStoreCondition = (this & other).withoutRedundancies

  def unary_!(): TagsStoreCondition = Not(this)
}

case class Not(condition: TagsStoreCondition) extends TagsStoreCondition {
  override def toString = s"!$condition"

  /**
   * Not(Not(x)) yields x, and Not(True) yields False.
   */
  override def withoutRedundancies(): TagsStoreCondition = condition.withoutRedundancies match {
    case True => False
    case False => True
    case Not(c) => c.withoutRedundancies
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
