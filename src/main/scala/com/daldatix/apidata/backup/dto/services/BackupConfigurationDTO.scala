/*
 * Holds one backup configuration: its schedule, the label ids it covers and whether it is enabled.
 */
package com.daldatix.apidata.backup.dto.services

import com.daldatix.apidata.schedule.Schedule

case class BackupConfigurationDTO(id: Long, name: String, schedule: Schedule, labelIds: Set[Long], enabled: Boolean)
