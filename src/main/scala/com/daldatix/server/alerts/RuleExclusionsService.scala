/*
 * Removes the parts of an evaluated alert that a rule's exclusions cover. The exclusions for the
 * alert's rule are loaded along with the labels their mappings reference. Each item whose header
 * matches an exclusion pattern scoped to the alert's device, or to one of its labels, is dropped.
 */
package com.daldatix.server.alerts

import com.daldatix.server.devices.DeviceService
import com.daldatix.server.devices.labels.dao.LabelsDao
import com.daldatix.server.rules.dao.RulesExclusionsDao
import com.daldatix.server.rules.exclusions.RuleExclusions
import com.daldatix.server.rules.manager.alerts.entities.EvaluatedAlert

class RuleExclusionsService(rulesExclusionsDao: RulesExclusionsDao, patternMatcher: PatternMatcher, labelsDao: LabelsDao, deviceService: DeviceService) {
  def getRuleExclusion(ruleUniqueName: String): RuleExclusions = {
    val exclusions = rulesExclusionsDao.getExclusions(ruleUniqueName)
    val labelIds = exclusions
      .flatMap {
        _.mapping.map(_.labelId)
      }
      .toSet
    val labels = labelsDao.getBulk(labelIds)
    RuleExclusions(ruleUniqueName, exclusions, labels)
  }

  def excludeIssueItems[T <: EvaluatedAlert](alert: T): T = {
    // Exclusions are loaded once per alert and then shared by every item check below.
    val ruleExclusions = getRuleExclusion(alert.ruleUniqueName)

    val issueItems = alert
      .alertItems
      .map {
        issueItem =>
          issueItem._1 -> issueItem._2.filterNot(x => isTextDefinedInExclusions(x.header, ruleExclusions, alert.deviceId))
      }
      .filter(alertItem => alertItem._2.nonEmpty)

    alert.replaceAlertItems(issueItems).asInstanceOf[T]
  }

  def isDefinedInPattern(text: String, pattern: String) = {
    patternMatcher.isTextDefinedInPattern(text, pattern)
  }

  private def isTextDefinedInExclusions(text: String, exclusions: RuleExclusions, deviceId: String): Boolean = {
    // The label set is the device's labels plus its unique label; the get throws if the device has
    // no unique label, and this lookup repeats for every item.
    val deviceLabels = deviceService.getDeviceLabels(deviceId).map(label => label.id) + deviceService.getDeviceUniqueLabel(deviceId).get.id
    exclusions.exclusions.exists {
      x => {
        // Both must hold: the header matches the pattern, and the exclusion names this device or
        // shares at least one label id with it.
        patternMatcher.isTextDefinedInPattern(text, x.pattern) && (
          x.devices.map(device => device.deviceId).contains(deviceId) || x.labels.map(label =>label.labelId).intersect(deviceLabels.toSeq).nonEmpty)
      }
    }
  }
}
