/*
 * Compares two sequence expressions as sets, yielding a SeqDiff of the expected set, the expected
 * elements absent from actual, and actual's extra elements. Two wrapper expressions project the
 * missing or redundant set out of such a diff.
 */
package com.daldatix.ruleengine.expressions.utility

import com.daldatix.ruleengine.expressions.{EvaluationException, Expression}

case class SeqDiff[A](expected: Set[A], missing: Set[A], redundant: Set[A]) {
  /**
   * Empty means the actual and expected sets are equal; the expected set itself is not checked.
   */
  def isEmpty = missing.isEmpty && redundant.isEmpty
  def nonEmpty = !isEmpty

  override def toString() = {
    def expectedString = if (expected.nonEmpty) s"Expected: ${expected.mkString(", ")}." else ""
    def missingString = if (missing.nonEmpty) s"Missing: ${missing.mkString(", ")}." else ""
    def redundantString = if (redundant.nonEmpty) s"Redundant: ${redundant.mkString(", ")}." else ""

    // Blank parts still leave both newlines, e.g. expected {1, 2} with 2 missing gives "Expected:
    // 1, 2.\nMissing: 2.\n".
    s"$expectedString\n$missingString\n$redundantString"
  }
}

case class SeqDiffMissingsExpression[A](diff: Expression[SeqDiff[A]]) extends Expression[Set[A]] {
  /**
   * Each call re-evaluates the diff expression at the given time.
   */
  @throws[EvaluationException]
  override def eval(time: Long): Set[A] = diff.eval(time).missing

  override def args: Set[Expression[_]] = Set(diff)
}

case class SeqDiffRedundantsExpression[A](diff: Expression[SeqDiff[A]]) extends Expression[Set[A]] {
  @throws[EvaluationException]
  override def eval(time: Long): Set[A] = diff.eval(time).redundant

  override def args: Set[Expression[_]] = Set(diff)
}

/**
  * Expression that calculates the missing and redundant elements of a sequence, compared to a sequence of expected elements.
  */
case class SeqDiffWithoutOrderExpression[A](actual: Expression[Seq[A]], expected: Expression[Seq[A]]) extends Expression[SeqDiff[A]] {
  override def eval(time: Long): SeqDiff[A] = {
    // Converting to sets drops order and duplicates before comparing.
    val actualSet = actual.eval(time).toSet
    val expectedSet = expected.eval(time).toSet

    // Example: actual [1, 1, 4] and expected [1, 2] give redundant {4} and missing {2}.
    val redundant = actualSet.diff(expectedSet)
    val missing = expectedSet.diff(actualSet)

    SeqDiff(expectedSet, missing, redundant)
  }

  override def args: Set[Expression[_]] = Set(actual, expected)

  def missings = SeqDiffMissingsExpression(this)
}
