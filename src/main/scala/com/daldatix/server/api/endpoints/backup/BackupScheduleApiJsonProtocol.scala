/*
 * Declares the implicit spray-json formats for the backup configuration DTOs. Each format is
 * derived from its case class companion by the matching jsonFormatN, so each field name becomes a
 * JSON key. The ScheduleApiJsonProtocol mix-in puts its implicit formats in scope while these are
 * derived.
 */
package com.daldatix.server.api.endpoints.backup

import com.daldatix.apidata.backup.dto.services.{BackupConfigurationDTO, BackupConfigurationFullDTO, BackupConfigurationPatchDTO, BackupSchedulePostDTO}
import com.daldatix.apidata.json.JsonProtocol
import com.daldatix.apidata.schedule.ScheduleApiJsonProtocol
import spray.json._

trait BackupScheduleApiJsonProtocol extends JsonProtocol with ScheduleApiJsonProtocol {

  /**
   * The N in jsonFormatN must equal the case class's field count: nine here, five for each of the
   * other three.
   */
  implicit val backupScheduleFullDTOFormat: RootJsonFormat[BackupConfigurationFullDTO] = jsonFormat9(
    BackupConfigurationFullDTO)
  implicit val backupScheduleDTOFormat: RootJsonFormat[BackupConfigurationDTO] = jsonFormat5(
    BackupConfigurationDTO)
  implicit val backupSchedulePostDTOFormat: RootJsonFormat[BackupSchedulePostDTO] = jsonFormat5(
    BackupSchedulePostDTO)
  implicit val backupSchedulePatchDTOFormat: RootJsonFormat[BackupConfigurationPatchDTO] = jsonFormat5(
    BackupConfigurationPatchDTO)

}
