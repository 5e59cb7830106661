/*
 * Expressions that pull string values out of snapshot data evaluated at a given time. The multi
 * forms trim the values they extract, while the single form returns the lookup untouched.
 */
package com.daldatix.ruleengine.expressions.data

import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.server.common.data.Snapshot._

case class MultiSnapshotExtractScalarExpression(multi: Expression[MultiDimension], key: String) extends Expression[Seq[String]] {
  /**
   * Snapshots lacking the key add nothing, so the result can be shorter than the input.
   */
  override def eval(time: Long): Seq[String] = multi.eval(time).flatMap(_.get(key)).map(_.trim)

  override def args: Set[Expression[_]] = Set(multi)
}

case class MultiSnapshotExtractVectorExpression(multi: Expression[MultiDimension], keys: String*) extends Expression[Seq[Seq[String]]] {
  override def eval(time: Long): Seq[Seq[String]] = {
    // Snapshots missing any of the keys are skipped
    multi.eval(time).flatMap { single =>
      reduce(keys.map(key => single.get(key).map(_.trim)))
    }
  }

  override def args: Set[Expression[_]] = Set(multi)

  /**
   * Returns the values only when every key was found. For example, [Some(a), None] flattens to one
   * element against two inputs, giving None.
   */
  private def reduce[A](seq: Seq[Option[A]]): Option[Seq[A]] = {
    val flatten = seq.flatten
    if (flatten.size == seq.size) {
      Some(flatten)
    } else {
      None
    }
  }
}

case class SingleSnapshotExtractExpression(single: Expression[SingleDimension], key: String) extends Expression[Option[String]] {
  override def eval(time: Long): Option[String] = single.eval(time).get(key)

  override def args: Set[Expression[_]] = Set(single)
}
