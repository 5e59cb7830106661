/*
 * Maps rows of the "alert" table to the immutable AlertEntity case class using scalikejdbc. The
 * companion object declares the table name and its column list. Its two apply overloads build an
 * entity from a result set; the SyntaxProvider overload only passes its result name on to the
 * ResultName overload, which does the reading.
 */
package com.daldatix.server.alerts.dao

import org.joda.time.DateTime
import scalikejdbc._

/**
 * Option fields are read with the Opt getters (stringOpt, longOpt, jodaDateTimeOpt), so they are
 * the nullable columns; the other fields use the plain getters.
 */
case class AlertEntity(
                        id: String,
                        alertId: Int,
                        headline: String,
                        subheadline: Option[String],
                        deviceId: String,
                        configurationSetId: Option[Long],
                        ruleUniqueId: String,
                        alertType: String,
                        severity: Int,
                        createdAt: Option[DateTime],
                        updatedAt: DateTime,
                        revalidatedAt: DateTime,
                        acked: Boolean,
                        resolved: Boolean,
                        domain: Option[String],
                        cooldownAt: Option[DateTime],
                        assignedUserId: Option[String],
                        earlySymptom: Boolean)

object AlertEntity extends SQLSyntaxSupport[AlertEntity] {
  override val tableName = "alert"
  /**
   * Because the columns are listed explicitly, scalikejdbc does not read column metadata from the
   * database, so each field name given to field() must convert to one of these snake_case names.
   */
  override val columns = Seq("id", "alert_id", "headline", "subheadline", "device_id", "configuration_set_id", "rule_unique_id", "type", "severity",
    "created_at", "updated_at", "revalidated_at", "acked", "resolved", "domain", "cooldown_at", "assigned_user_id", "early_symptom")

  /**
   * The query must select columns through the same provider's result names, such as a.result.*, so
   * the aliased column labels match what is read here.
   */
  def apply(a: SyntaxProvider[AlertEntity])(rs: WrappedResultSet): AlertEntity = apply(a.resultName)(rs)

  /**
   * The alertType field uses column("type") because field would derive a snake_case name from
   * alertType, and no listed column matches it.
   */
  def apply(alert: ResultName[AlertEntity])(rs: WrappedResultSet): AlertEntity = new AlertEntity(
    id = rs.string(alert.field("id")),
    alertId = rs.int(alert.field("alertId")),
    headline = rs.string(alert.field("headline")),
    subheadline = rs.stringOpt(alert.field("subheadline")),
    deviceId = rs.string(alert.field("deviceId")),
    configurationSetId = rs.longOpt(alert.field("configurationSetId")),
    ruleUniqueId = rs.string(alert.field("ruleUniqueId")),
    // the alert type is stored in the "type" column
    alertType = rs.string(alert.column("type")),
    severity = rs.int(alert.field("severity")),
    createdAt = rs.jodaDateTimeOpt(alert.field("createdAt")),
    updatedAt = rs.jodaDateTime(alert.field("updatedAt")),
    revalidatedAt = rs.jodaDateTime(alert.field("revalidatedAt")),
    acked = rs.boolean(alert.field("acked")),
    resolved = rs.boolean(alert.field("resolved")),
    domain = rs.stringOpt(alert.field("domain")),
    cooldownAt = rs.jodaDateTimeOpt(alert.field("cooldownAt")),
    assignedUserId = rs.stringOpt(alert.field("assignedUserId")),
    earlySymptom = rs.boolean(alert.field("earlySymptom"))
  )
}
