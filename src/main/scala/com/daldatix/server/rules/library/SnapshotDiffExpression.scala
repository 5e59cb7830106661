/*
 * Describes, as text to follow a subject phrase, how this device's snapshot value differs from
 * another device's. Two multi-dimension values yield the rows missing from each side, with
 * alertItem naming the other device only when that device has extra rows. Two single-dimension
 * values yield both "value" entries, and any other pairing yields an empty string.
 */
package com.daldatix.server.rules.library

import com.daldatix.ruleengine.expressions._
import com.daldatix.ruleengine.expressions.scope._
import com.daldatix.server.common.data.Snapshot._
import com.daldatix.ruleengine.Scope.Scope

case class SnapshotDiffExpression(thisDev: Expression[Option[Any]], otherDev: Expression[Option[Any]], alertItem: ScopableExpression[String]) extends ScopableExpression[String] {
  override def evalWithScope(time: Long, scope: Scope): String = {
    val thisValue = thisDev eval time
    val otherValue = otherDev eval time

    (thisValue, otherValue) match {
      case (Some(thisMultiValue: MultiDimension), Some(otherMultiValue: MultiDimension)) => {
        // Set membership compares whole rows, so a row that differs in any one field appears in
        // both differences.
        val thisNotInOther = thisMultiValue.filterNot(otherMultiValue.toSet)
        val otherNotInThis = otherMultiValue.filterNot(thisMultiValue.toSet)

        val second_header = if (otherNotInThis.nonEmpty) alertItem eval time else ""

        s"${if (thisNotInOther.nonEmpty) s"does not have:\n${diffListToString(thisNotInOther)}\n\n" else ""}${if (otherNotInThis.nonEmpty) s"\n$second_header has and this device does not:\n${diffListToString(otherNotInThis)}" else ""}"
      }
      case (Some(thisSingle: SingleDimension), Some(otherSingle: SingleDimension)) => {
        val thisVal = thisSingle.getOrElse("value", "")
        val otherVal = otherSingle.getOrElse("value", "")

        s"is set to: $otherVal while this device is set to $thisVal."
      }
      case _ => ""
    }
  }

  def diffListToString(diffList: MultiDimension): String = {
    // single dimension type
    if (diffList.length == 1 && diffList.head.contains("value")) {
      diffList.head.getOrElse("value", "")
    } else {
      diffList.map(_.toList.sortBy(_._1).map(x => s"${x._1}: ${x._2}").mkString(", ")).mkString("\n")
    }
  }

  override def args: Set[Expression[_]] = Set(thisDev, otherDev)
}
