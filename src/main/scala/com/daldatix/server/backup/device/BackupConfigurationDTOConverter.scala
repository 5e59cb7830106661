/*
 * Turns a stored backup configuration into the full API DTO through an implicit value-class
 * extension, so `config.toDto` works wherever this object's members are imported. The
 * configuration's single mixed label list is split into device labels and other labels. The DTO
 * then carries device ids and label ids as separate lists, plus the schedule's next run as a
 * timestamp string.
 */
package com.daldatix.server.backup.device

import com.daldatix.apidata.backup.dto.services.BackupConfigurationFullDTO
import com.daldatix.apidata.server.models.{NonUniqueLabel, UniqueDeviceLabel}

object BackupConfigurationDTOConverter {
  implicit class BackupScheduleConverter(val backupConfiguration: DeviceBackupConfiguration) extends AnyVal {
    def toDto: BackupConfigurationFullDTO = {
      val (deviceLabels, labels) = unzipLabels

      // The last field is None when the schedule has no next occurrence. Otherwise that time is
      // converted through GregorianCalendar and ZonedDateTime into an ISO offset date-time string.
      BackupConfigurationFullDTO(
        backupConfiguration.id,
        backupConfiguration.name,
        backupConfiguration.schedule,
        deviceLabels.map(_.deviceId),
        labels.map(_.id),
        backupConfiguration.created,
        backupConfiguration.modified,
        backupConfiguration.enabled,
        backupConfiguration.schedule.nextOccurrence().map(_.toGregorianCalendar.toZonedDateTime.toOffsetDateTime.toString)
      )
    }

    /**
     * Labels whose isUnique is true go to the first list and the rest to the second. The casts
     * assume each unique label is a UniqueDeviceLabel and each other label a NonUniqueLabel.
     */
    def unzipLabels: (Seq[UniqueDeviceLabel], Seq[NonUniqueLabel]) = {
      val (devices, labels) = backupConfiguration.labels.partition(_.isUnique)

      (devices.asInstanceOf[Seq[UniqueDeviceLabel]], labels.asInstanceOf[Seq[NonUniqueLabel]])
    }
  }
}
