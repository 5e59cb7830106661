/*
 * Defines the record an alert is passed around in and the record sent when an alert event occurs.
 * AlertModel holds an alert's text, blocks, notes, state flags and timestamps, and derives from
 * them a plain-text body, the items of its item blocks, and a combined headline. AlertEvent
 * carries an event code and time, with an optional note, item and graph points; its note is a var
 * and can be replaced after construction.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts.dto

import java.util.UUID

import com.daldatix.server.common.AlertEvidence
import com.daldatix.server.sensor.models.managementprocess.alerts._
import com.daldatix.timeseriesstore.db.BaseDataPoints
import org.joda.time.DateTime

case class AlertModel(id: Option[String],
                      alertId: Option[Int],
                      ruleUniqueId: String,
                      headline: String,
                      subHeadline: Option[String],
                      alertBlocks: Seq[AlertBlock],
                      notes: Seq[AlertNote],
                      alertType: String,
                      severity: AlertSeverity,
                      createdAt: Option[DateTime],
                      updatedAt: DateTime,
                      revalidatedAt: DateTime,
                      isResolved: Boolean,
                      isAcked: Boolean,
                      associatedDeviceId: String,
                      configurationSetId: Option[Long],
                      domain: Option[String],
                      evidence: AlertEvidence,
                      cooldownAt: Option[DateTime],
                      assignedUserId: Option[String],
                      earlySymptom: Boolean,
                      aggregatedIssues: Option[Seq[String]] = None) {
  /**
   * Each block is rendered with its header, and the results are joined by newlines; with no blocks
   * the body is "".
   */
  def getAlertBody: String = {
    alertBlocks.map(_.asStringWithHeader).mkString("\n")
  }

  def alertItems: Seq[AlertItem] = {
    // Keeps only ItemsAlertBlock entries, in their order; other block kinds add no items.
    val itemBlocks = alertBlocks.flatMap {
      case b: ItemsAlertBlock => Some(b)
      case _                  => None
    }

    itemBlocks.flatMap(_.items)
  }

  def fullHeadline: String = {
    subHeadline match {
      // For example, headline "Disk full" with sub-headline "sda1" gives "Disk full: sda1"; a
      // missing or empty sub-headline yields the headline alone.
      case Some(sub) if sub.nonEmpty => s"$headline: $sub"
      case _                         => headline
    }
  }
}

/**
 * Each note gets a fresh random UUID string as its id unless one is passed.
 */
case class AlertNote(text: String, timestamp: Long, userId: Option[String] = None, id: String = UUID.randomUUID().toString, position: Option[Int] = None)

/**
 * this is the DTO that should be sent when a new alert event occurs
 */
case class AlertEvent(alertEventCode: AlertEventCode.AlertEventCode,
                      timestamp: Long,
                      var alertNote: Option[AlertNote],
                      alertItem: Option[AlertItem] = None,
                      graphData: Option[Seq[BaseDataPoints]] = None) {
  /**
   * Returns "" when no item is attached, otherwise the item's id.
   */
  def getAlertItemKey: String = alertItem match {
    case None                  => ""
    case Some(item: AlertItem) => item.getId
  }
}
