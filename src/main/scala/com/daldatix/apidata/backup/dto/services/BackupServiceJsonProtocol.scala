/*
 * Supplies spray-json formats for the backup service DTOs, alongside the schedule and device
 * formats from the mixed-in traits.
 */
package com.daldatix.apidata.backup.dto.services

import com.daldatix.apidata.device.DeviceJsonProtocol
import com.daldatix.apidata.json.JsonProtocol
import com.daldatix.apidata.schedule.SchedulePersistenceJsonProtocol
import spray.json._

trait BackupServiceJsonProtocol extends JsonProtocol with SchedulePersistenceJsonProtocol with DeviceJsonProtocol {
  /**
   * jsonFormat5 needs an implicit Schedule format in scope to compile, so the schedule format must
   * be visible here.
   */
  implicit val configurationFormat = jsonFormat5(BackupConfigurationDTO)
  implicit val sourceStatusFormat = jsonFormat1(SourceStatus)
  /**
   * The optional reason field falls back to None when it is not given.
   */
  implicit val backupStatusFormat = jsonFormat2(BackupStatus)
}
