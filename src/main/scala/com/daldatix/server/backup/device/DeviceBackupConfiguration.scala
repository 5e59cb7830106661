/*
 * Holds a backup configuration with its device and other labels in one list. It can be reduced to
 * the smaller service DTO that is sent to the backup gateway.
 */
package com.daldatix.server.backup.device

import com.daldatix.apidata.backup.dto.services.BackupConfigurationDTO
import com.daldatix.apidata.schedule.Schedule
import com.daldatix.apidata.server.models.Label
import org.joda.time.DateTime

case class DeviceBackupConfiguration(id: Option[Long],
                                     name: String,
                                     schedule: Schedule,
                                     labels: Seq[Label],
                                     created: DateTime,
                                     modified: DateTime,
                                     enabled: Boolean,
                                     version: Int) {
  /**
   * id.get throws when id is None, so only stored configurations can be converted. Labels become a
   * set of ids, which drops order and duplicates.
   */
  def toServiceDto:BackupConfigurationDTO = {
    BackupConfigurationDTO(id.get, name, schedule, labels.map(_.id).toSet, enabled)
  }
}
