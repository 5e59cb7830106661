package com.daldatix.ruleengine.expressions.conditions

import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.utils.common.ordering.VersionComparer

/**
 * Checks if the given version string is in any of the given ranges.
 * The given range format should be [(range_start, range_end),....]; a range that is not in the vendor specific version format yields false
 */
case class VersionInRangesCondition(os: Expression[Option[String]], relevantOs: Expression[String], version: Expression[Option[String]], ranges: Expression[Seq[(String, String)]]) extends Condition {
  override def eval(time: Long): Option[Boolean] = {
    val versionRanges = ranges.eval(time)

    val inQuestionOS = relevantOs.eval(time)

    // None when the version or OS is unknown; a different OS gives Some(false) without comparing
    // versions.
    version.eval(time).flatMap { deviceVersion =>
      os.eval(time).map { deviceOs =>
        (deviceOs == inQuestionOS) && isVersionInRanges(deviceVersion, versionRanges)
      }
    }
  }

  def isVersionInRanges(version: String, versionRanges: Seq[(String, String)]): Boolean = {
    try {
      // Both ends are inclusive, so version 1.5 matches the range (1.5, 2.0).
      versionRanges.exists(range => (VersionComparer.compare(version, range._1) >= 0 && VersionComparer.compare(version, range._2) <= 0))
    }
    catch {
      // An unparsable version, or an unparsable range checked before any match, makes the whole
      // check false.
      case _: IllegalArgumentException => false
    }
  }

  override def args: Set[Expression[_]] = Set(version, os, relevantOs, ranges)
}
