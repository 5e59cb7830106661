/*
 * Reports whether backup is enabled, with an optional reason that defaults to None.
 */
package com.daldatix.apidata.backup.dto.services

case class BackupStatus(enabled: Boolean, reason: Option[String] = None)
