/*
 * Declares the contract for alert metadata: a name, plus the severity and notification settings
 * used by default.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts

import com.daldatix.server.common.AlertNotificationSettings
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity

trait AlertMetadata {
  def name: String
  def defaultSeverity: AlertSeverity
  def defaultAction: AlertNotificationSettings
}

/**
 * As a case class it gets value equality and copy for deriving variants.
 */
case class SystemAlertMetadata(override val name: String, override val defaultSeverity: AlertSeverity,
                               override val defaultAction: AlertNotificationSettings) extends AlertMetadata
