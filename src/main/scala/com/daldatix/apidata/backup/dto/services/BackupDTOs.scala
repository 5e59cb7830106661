/*
 * Backup configurations travel through three data shapes: a full view with id, timestamps and an
 * optional next run; a creation payload without them; and a patch payload whose fields are all
 * optional. The creation and patch shapes mix in InputValidator.
 */
package com.daldatix.apidata.backup.dto.services

import com.daldatix.apidata.InputValidator
import com.daldatix.apidata.schedule.Schedule
import org.joda.time.DateTime

/**
 * Both id and nextRun are Options, so this shape can be built before an id or next run time
 * exists.
 */
case class BackupConfigurationFullDTO(id: Option[Long],
                                      name: String,
                                      schedule: Schedule,
                                      devices: Seq[String],
                                      labels: Seq[Long],
                                      created: DateTime,
                                      modified: DateTime,
                                      enabled: Boolean,
                                      nextRun: Option[String])

/**
 * There is no id, created, modified or nextRun here; only the full DTO carries them.
 */
case class BackupSchedulePostDTO(name: String,
                                 schedule: Schedule,
                                 devices: Seq[String],
                                 labels: Seq[Long],
                                 enabled: Boolean) extends InputValidator

/**
 * Every field defaults to None, so an instance can be built naming only the fields supplied.
 */
case class BackupConfigurationPatchDTO(name: Option[String] = None,
                                       schedule: Option[Schedule] = None,
                                       devices: Option[Seq[String]] = None,
                                       labels: Option[Seq[Long]] = None,
                                       enabled: Option[Boolean] = None) extends InputValidator
