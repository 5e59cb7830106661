/*
 * Builds insight records for alert events, each stamped with System.currentTimeMillis at the
 * moment of the call rather than the time of the event. The two builders that take a whole
 * AlertModel, created and earlySymptomCreated, copy the same fields and add the customer id; the
 * rest carry the alert id plus one event-specific value.
 */
package com.daldatix.server.insight

import com.daldatix.server.sensor.Manager
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.{AlertEvent, AlertModel}
import com.daldatix.utils.common.insight.dto.{InsightAlertData => DtoInsightAlertData, _}

object InsightAlertData {

  /**
   * alert.id must be set, since Option.get throws NoSuchElementException on None; an alert with no
   * configuration set is sent with 0L, and severity goes out as its name string.
   */
  def created(alert: AlertModel): DtoInsightAlertData = {
    DtoInsightAlertData(alert.id.get, alert.ruleUniqueId, alert.headline, alert.severity.name, alert.associatedDeviceId,
      alert.configurationSetId.getOrElse(0L), Manager.getCustomerId, System.currentTimeMillis())
  }

  def deleted(alertId: String): InsightAlertDeletedData = {
    InsightAlertDeletedData(alertId, System.currentTimeMillis())
  }

  def archived(alertId: String, archived: Boolean): InsightAlertArchivedData = {
    InsightAlertArchivedData(alertId, archived, System.currentTimeMillis())
  }

  def resolved(alertId: String, resolved: Boolean): InsightAlertResolvedData = {
    InsightAlertResolvedData(alertId, resolved, System.currentTimeMillis())
  }

  /**
   * The note record carries the event's item key and its code rendered with toString, not the
   * whole AlertEvent.
   */
  def note(alertId: String, noteByCode: AlertEvent): InsightAlertNoteData = {
    InsightAlertNoteData(alertId, noteByCode.getAlertItemKey, noteByCode.alertEventCode.toString, System.currentTimeMillis())
  }

  def notesLimitExceeded(alertId: String, count: Int): InsightAlertExceededNotesLimit = {
    InsightAlertExceededNotesLimit(alertId, count, System.currentTimeMillis())
  }

  def earlySymptomCreated(alert: AlertModel): InsightAlertEarlySymptomData = {
    InsightAlertEarlySymptomData(alert.id.get, alert.ruleUniqueId, alert.headline, alert.severity.name, alert.associatedDeviceId,
      alert.configurationSetId.getOrElse(0L), Manager.getCustomerId, System.currentTimeMillis())
  }

  def earlySymptomResolved(alertId: String): InsightAlertEarlySymptomResolvedData = {
    InsightAlertEarlySymptomResolvedData(alertId, System.currentTimeMillis())
  }
}
