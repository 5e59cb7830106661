/*
 * Builds rule exclusion values from stored exclusion rows and a set of labels. Each stored
 * exclusion keeps its id, pattern and timestamps. Its mapped labels are split: unique labels
 * become device exclusions and the rest become label exclusions. Each carries the matching mapping
 * row's creation time.
 */
package com.daldatix.server.rules.exclusions

import com.daldatix.apidata.server.models.Label
import com.daldatix.server.rules.dao.IssueItemExclusionsEntity
import org.joda.time.DateTime

object RuleExclusions {
  /**
   * Each exclusion entity takes the labels that it has a mapping row for.
   */
  def apply(ruleName: String, exclusionsEntities: Seq[IssueItemExclusionsEntity], allLabels: Set[Label]): RuleExclusions = {
    val exclusions = exclusionsEntities.map { exclusion =>
      // A label is kept when any of this exclusion's mapping rows names its id, so mapping ids
      // absent from allLabels produce nothing.
      val labels = allLabels.filter(label => exclusion.mapping.exists(_.labelId == label.id))
      // Unique labels become device exclusions keyed by their first device id
      val deviceExclusions = labels.filter(_.isUnique).map { label =>
        // head throws for a unique label with no device ids, and get throws if no mapping row
        // matches both ids.
        DeviceExclusion(
          deviceId = label.deviceIds.head,
          createdAt = exclusion.mapping.find(mapping => mapping.labelId == label.id && mapping.issueItemExclusionId == exclusion.id).get.createdAt
        )
      }.toList
      val labelExclusions = labels.filter(!_.isUnique).map { label =>
        LabelExclusion(
          labelId = label.id,
          createdAt = exclusion.mapping.find(mapping => mapping.labelId == label.id && mapping.issueItemExclusionId == exclusion.id).get.createdAt
        )
      }.toList
      IssueItemExclusion(
        id = exclusion.id,
        pattern = exclusion.pattern,
        createdAt = exclusion.createdAt,
        updatedAt = exclusion.updatedAt,
        devices = deviceExclusions,
        labels = labelExclusions
      )
    }
    new RuleExclusions(
      ruleName = ruleName,
      exclusions = exclusions
    )
  }
}

case class RuleExclusions(ruleName: String,
                          exclusions: Seq[IssueItemExclusion])

case class IssueItemExclusion(id: Long,
                              pattern: String,
                              createdAt: DateTime,
                              updatedAt: DateTime,
                              devices: List[DeviceExclusion],
                              labels: List[LabelExclusion])

/**
 * The createdAt value is when the label was mapped to the exclusion, not when the exclusion was
 * created.
 */
case class DeviceExclusion(deviceId: String, createdAt: DateTime)

case class LabelExclusion(labelId: Long, createdAt: DateTime)
