/*
 * An immutable snapshot of one rule for service callers. It holds the rule's display text, its
 * default alert action and severity, and the names of its configurations keyed by id. It also
 * holds the disabled state with the devices and labels excluded, the categories, the system flag
 * and an optional last-update time.
 */
package com.daldatix.server.rules.service

import com.daldatix.server.common.AlertNotificationSettings
import com.daldatix.server.rules.RuleCategory
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import org.joda.time.DateTime

case class RuleDTO(
  id: String,
  name: String,
  description: String,
  defaultAction: AlertNotificationSettings,
  defaultSeverity: AlertSeverity,
  configurationIdToName: Map[Long, String],
  isDisabled: Boolean,
  disabledDevices: Set[String] = Set(),
  disabledLabels: Set[Long] = Set(),
  categories: Set[RuleCategory] = Set(),
  isSystemRule: Boolean,
  lastUpdatedAt: Option[DateTime])
