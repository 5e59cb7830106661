/*
 * Builds insight rule exclusion event records, each stamped with the current wall-clock time in
 * milliseconds when the factory is called. The factories differ only in which record type they
 * return and whether a label id is carried. An implicit instance id, read once from
 * Manager.getCustomerId() when this object is first used, is in scope for every constructor call.
 */
package com.daldatix.server.insight

import com.daldatix.server.sensor.Manager
import com.daldatix.utils.common.insight.dto.rule._

object InsightRuleExclusionData {

  private implicit val instanceId = Manager.getCustomerId()

  /**
   * The fully qualified name is required because this object shares the DTO's simple name, which
   * would otherwise resolve to the object itself.
   */
  def created(ruleName: String, exclusionId: Long) = com.daldatix.utils.common.insight.dto.rule.InsightRuleExclusionData(
    ruleName = ruleName,
    exclusionId = exclusionId,
    timestamp = System.currentTimeMillis())

  def deleted(ruleName: String, exclusionId: Long) = InsightRuleExclusionDeletedData(
    ruleName = ruleName,
    exclusionId = exclusionId,
    timestamp = System.currentTimeMillis())

  def deletedLabel(ruleName: String, exclusionId: Long, labelId: Long) = InsightRuleExclusionDeletedLabelData(
    ruleName = ruleName,
    exclusionId = exclusionId,
    label = labelId,
    timestamp = System.currentTimeMillis())

  def addedLabel(ruleName: String, exclusionId: Long, labelId: Long) = InsightRuleExclusionAddedLabelsData(
    ruleName = ruleName,
    exclusionId = exclusionId,
    label = labelId,
    timestamp = System.currentTimeMillis())

  def patternChanged(ruleName: String, exclusionId: Long) = InsightRuleExclusionChangedPatternData(
    ruleName = ruleName,
    exclusionId = exclusionId,
    timestamp = System.currentTimeMillis())
}
