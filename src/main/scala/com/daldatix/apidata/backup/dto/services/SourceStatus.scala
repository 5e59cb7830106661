/*
 * Flags whether a backup source is suspended, and is written as a JSON object with one field.
 */
package com.daldatix.apidata.backup.dto.services

final case class SourceStatus(isSuspended: Boolean)
