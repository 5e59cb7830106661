/*
 * Models the constant conditions true and false as singleton objects with the identity rules of
 * boolean algebra. True absorbs any Or and is neutral for And, False does the reverse, and
 * negation swaps the two. Equality between them compares only the wrapped value.
 */
package com.daldatix.server.common.data.conditions

trait BooleanCondition extends TagsStoreCondition {
  def value: Boolean

  override def canEqual(that: Any): Boolean = that.isInstanceOf[BooleanCondition]
  override protected def equalsWithoutRedundancies(other: TagsStoreCondition): Boolean = other match {
    case c: BooleanCondition if c.canEqual(this) => value == c.value
    case _ => false
  }
}

object True extends BooleanCondition {
  override def toString(): String = "true"

  override def value: Boolean = true

  /**
   * The hint is ignored, and the other operand is returned unchanged, so True & X gives X.
   */
  override def &(other: TagsStoreCondition, nonRedundantHint: Boolean): TagsStoreCondition = other
  override def |(other: TagsStoreCondition, nonRedundantHint: Boolean): True.type = this
  override def unary_!(): False.type = False
}

object False extends BooleanCondition {
  override def toString(): String = "false"

  override def value: Boolean = false

  override def &(other: TagsStoreCondition, nonRedundantHint: Boolean): False.type = this
  override def |(other: TagsStoreCondition, nonRedundantHint: Boolean): TagsStoreCondition = other
  override def unary_!(): True.type = True
}
