/*
 * Models the n-ary conjunction And and disjunction Or, which share one simplification routine
 * parameterised by a dominant boolean (True for Or, False for And). Each instance computes its
 * simplification once, in a lazy val. Children are simplified, same-type children are spliced in
 * and duplicates are dropped. The result then collapses to a boolean, a single child or a new
 * container flagged as already simplified. Equality compares children as sets, and hashing uses
 * the simplified form.
 */
package com.daldatix.server.common.data.conditions

import scala.reflect.ClassTag
import scala.util.hashing.MurmurHash3

/**
 * Utility class for [[Or]] and [[And]].
 * Implements the unordered equality to support the containers by being sets, and providing simplification.
 */
abstract class ContainerCondition[A <: ContainerCondition[A] : ClassTag] extends TagsStoreCondition {
  protected def nonRedundantHint: Boolean

  protected[conditions] def conditions: Seq[TagsStoreCondition]
  protected[conditions] def dominantBoolean: BooleanCondition

  protected def create(conditions: Seq[TagsStoreCondition], nonRedundantHint: Boolean): ContainerCondition[A]

  override protected def equalsWithoutRedundancies(other: TagsStoreCondition): Boolean = other match {
    case a: ContainerCondition[_] if a.canEqual(this) =>
      // Order and repetition are ignored, so Or(a, b, a) and Or(b, a) compare equal here.
      val (s, o) = (conditions.toSet, a.conditions.toSet)
      s == o
    case _ => false
  }

  override lazy val withoutRedundancies: TagsStoreCondition = calculateNoRedundancies()

  /**
   * Containers with equal simplified children hash alike. When simplification collapses to a
   * boolean or a single child, that condition's own hash is used.
   */
  override def hashCode(): Int = withoutRedundancies match {
    case c: ContainerCondition[_] => MurmurHash3.unorderedHash(c.conditions)
    case c => c.hashCode()
  }

  private def calculateNoRedundancies(): TagsStoreCondition = {
    // The hint marks a container that is already simplified
    if (nonRedundantHint) this
    else if (conditions.isEmpty) !dominantBoolean
    else {
      val peeled = withoutContainersOrRedundancies().distinct // this ensures none of the children are of this container's type
      // We start by handling the booleans
      val (booleans, nonBooleans) = peeled.partition { case _: BooleanCondition => true case _ => false }
      if (booleans.contains(dominantBoolean)) dominantBoolean // The dominant boolean inside the container decides the entire container
      else {
        // Only non-dominant booleans remained, so Or(False, False) becomes False.
        if (nonBooleans.isEmpty) !dominantBoolean
        else {
          if (nonBooleans.size == 1) nonBooleans.head
          else {
            // Check if we have completing negatives
            if (hasCompletingNegatives(nonBooleans)) dominantBoolean
            else create(conditions = nonBooleans, nonRedundantHint = true)
          }
        }
      }
    }
  }

  /**
   * Children are simplified first, and any of this container's type (matched through the ClassTag)
   * give up their own children one level deep.
   */
  private def withoutContainersOrRedundancies(): Seq[TagsStoreCondition] = {
    // this flattens children of this container's type into this one
    val (containers, contained) = conditions.map(_.withoutRedundancies).partition { case _: A => true case _ => false }

    contained ++ containers.asInstanceOf[Seq[A]].flatMap(_.conditions)
  }

  /**
   * True when some condition appears both bare and wrapped in Not, as in X and Not(X).
   */
  private def hasCompletingNegatives(conditions: Seq[TagsStoreCondition]): Boolean = {
    val positives = conditions.filterNot(_.isInstanceOf[Not])
    val negatives = conditions.collect { case Not(underlying) => underlying }

    positives.intersect(negatives).nonEmpty
  }
}

class Or(val conditions: Seq[TagsStoreCondition], protected val nonRedundantHint: Boolean)
  extends ContainerCondition[Or] {
  override def toString(): String = conditions.mkString(" or ")

  override def canEqual(that: Any): Boolean = that.isInstanceOf[Or]

  override protected[conditions] def dominantBoolean: BooleanCondition = True

  override protected def create(conditions: Seq[TagsStoreCondition], nonRedundantHint: Boolean): Or =
    new Or(conditions, nonRedundantHint)
}

object Or {
  def apply(conditions: Seq[TagsStoreCondition], nonRedundantHint: Boolean = false) =
    new Or(conditions, nonRedundantHint)
  /**
   * DummyImplicit keeps this varargs overload distinct from the Seq one, since both erase to the
   * same signature.
   */
  def apply(conditions: TagsStoreCondition*)(implicit d: DummyImplicit): Or = apply(conditions)
  /**
   * Yields None for a null argument.
   */
  def unapply(or: Or): Option[Seq[TagsStoreCondition]] = Option(or).map(_.conditions)
}

class And(val conditions: Seq[TagsStoreCondition], protected val nonRedundantHint: Boolean)
  extends ContainerCondition[And] {
  override def toString(): String = conditions.mkString(" and ")

  override def canEqual(that: Any): Boolean = that.isInstanceOf[And]

  override protected[conditions] def dominantBoolean: BooleanCondition = False

  override protected def create(conditions: Seq[TagsStoreCondition], nonRedundantHint: Boolean): And =
    new And(conditions, nonRedundantHint)
}

object And {
  def apply(conditions: Seq[TagsStoreCondition], nonRedundantHint: Boolean = false) =
    new And(conditions, nonRedundantHint)
  def apply(conditions: TagsStoreCondition*)(implicit d: DummyImplicit): And = apply(conditions)
  def unapply(and: And): Option[Seq[TagsStoreCondition]] = Option(and).map(_.conditions)
}
