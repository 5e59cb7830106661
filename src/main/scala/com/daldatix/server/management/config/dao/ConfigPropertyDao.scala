/*
 * Stores and reads per-device key/value configuration properties in the config_property table
 * through scalikejdbc. ConfigProperties maps result rows to ConfigPropertyRow, and
 * PostgresConfigPropertyDao builds queries against it using one shared alias. Each method takes an
 * implicit session, defaulting to AutoSession. Device ids arrive as strings and are converted to
 * UUID before being bound in any query.
 */
package com.daldatix.server.management.config.dao

import com.daldatix.server.db.PostgresqlExtensions
import scalikejdbc.{ AutoSession, DBSession, ResultName, SQLSyntaxSupport, SyntaxProvider, WrappedResultSet
, insert, scalikejdbcSQLSyntaxToStringImplicitDef, select, update, withSQL
}

import java.util.UUID

case class ConfigPropertyRow(id: Option[Int],
                             deviceId: String,
                             propertyKey: String,
                             propertyValue: String)

object ConfigProperties extends SQLSyntaxSupport[ConfigPropertyRow] {
  override val tableName = "config_property"
  /**
   * Uses the provider's result names so column aliases match those generated for the same alias in
   * the select.
   */
  def apply(d: SyntaxProvider[ConfigPropertyRow])(rs: WrappedResultSet): ConfigPropertyRow = apply(d.resultName)(rs)
  /**
   * id is read with intOpt, so a null id becomes None, while the other columns are read as plain
   * strings.
   */
  def apply(conf: ResultName[ConfigPropertyRow])(rs: WrappedResultSet): ConfigPropertyRow =
    ConfigPropertyRow(
      id = rs.intOpt(conf.field("id")),
      deviceId = rs.string(conf.field("deviceId")),
      propertyKey = rs.string(conf.field("propertyKey")),
      propertyValue = rs.string(conf.field("propertyValue")))
}

trait ConfigPropertyDao {
  def getAll()(implicit session: DBSession = AutoSession): Map[String, Map[String, String]]

  def getProperty(deviceId: String, propName: String)(implicit session: DBSession = AutoSession): Option[String]

  def setProperty(deviceId: String, propertyKey: String, propertyValue: String)(
    implicit session: DBSession = AutoSession): Unit

  def getProperties(deviceId: String)(implicit session: DBSession = AutoSession): Map[String, String]
}

class PostgresConfigPropertyDao extends ConfigPropertyDao with PostgresqlExtensions {

  /**
   * Shared alias for every select here; the row mapper must receive this same provider for column
   * names to resolve.
   */
  val cp = ConfigProperties.syntax("cp")

  /**
   * Groups all rows by device, e.g. rows (d1,a,1), (d1,b,2), (d2,a,3) give Map(d1 -> Map(a -> 1, b
   * -> 2), d2 -> Map(a -> 3)); view.force builds a concrete map from the lazy mapValues result.
   */
  override def getAll()(implicit session: DBSession = AutoSession): Map[String, Map[String, String]] = withSQL {
    select.from(ConfigProperties as cp)
  }.map(ConfigProperties(cp))
    .list()
    .apply()
    .groupBy(r => r.deviceId)
    .mapValues(values => values.map(value => value.propertyKey -> value.propertyValue).toMap)
    .view
    .force

  override def setProperty(deviceId: String, propertyKey: String, propertyValue: String)(
    implicit session: DBSession = AutoSession): Unit = {

    val column = ConfigProperties.column
    // Reads first, then does nothing on an equal value, updates on a different one, and inserts
    // when the key is absent.
    getProperty(deviceId, propertyKey) match {
      case Some(x) if x == propertyValue =>
      // If property has value already and it matches the value we're looking to set,
      // there is nothing to do here.
      case Some(x) =>
        // Same key but different value. Update the value.
        withSQL {
          update(ConfigProperties)
            .set(column.propertyValue -> propertyValue)
            .where
            .eq(column.deviceId, UUID.fromString(deviceId))
            .and
            .eq(column.propertyKey, propertyKey)
        }.update().apply()
      case None =>
        // New key and value. Insert.
        withSQL {
          // The row id is left to the database, and the generated key returned here is discarded.
          insert
            .into(ConfigProperties)
            .namedValues(
              column.propertyKey -> propertyKey,
              column.propertyValue -> propertyValue,
              column.deviceId -> UUID.fromString(deviceId))
        }.updateAndReturnGeneratedKey().apply()
    }

  }

  override def getProperty(deviceId: String, propName: String)(implicit session: DBSession = AutoSession): Option[String] =
    withSQL {
      select
        .from(ConfigProperties as cp)
        .where
        .eq(cp.deviceId, UUID.fromString(deviceId))
        .and
        .eq(cp.propertyKey, propName)
    }.map(ConfigProperties(cp))
      .single()
      .apply()
      .map(r => r.propertyValue)

  override def getProperties(deviceId: String)(implicit session: DBSession = AutoSession): Map[String, String] =
    withSQL {
      select
        .from(ConfigProperties as cp)
        .where
        .eq(cp.deviceId, UUID.fromString(deviceId))
    }.map(ConfigProperties(cp))
      .list()
      .apply()
      .map(value => value.propertyKey -> value.propertyValue)
      .toMap
}
