/*
 * Keeps string settings as key/value rows in the configuration table using ScalikeJDBC.
 * AppConfiguration maps result columns to ConfigKeyPair, and ConfigurationDao reads, upserts and
 * deletes rows by key, running in the caller's session or AutoSession.
 */
package com.daldatix.server.configuration.dao

import scalikejdbc._

case class ConfigKeyPair(key: String, value: Option[String])

object AppConfiguration extends SQLSyntaxSupport[ConfigKeyPair] {

  override val tableName = "configuration"

  /**
   * Goes through resultName so the columns resolve under the alias given to syntax.
   */
  def apply(keypair: SyntaxProvider[ConfigKeyPair])(rs: WrappedResultSet): ConfigKeyPair = apply(keypair.resultName)(rs)

  def apply(keypair: ResultName[ConfigKeyPair])(rs: WrappedResultSet): ConfigKeyPair = ConfigKeyPair(
    rs.string(keypair.field("key")),
    rs.stringOpt(keypair.field("value")))
}

class ConfigurationDao {
  val ac = AppConfiguration.syntax("ac")

  def getProperty(key: String)(implicit session: DBSession = AutoSession): Option[String] = {
    withSQL {
      // single() expects at most one row per key; a missing key and a NULL value both give None.
      select.from(AppConfiguration as ac).where.eq(ac.field("key"), key)
    }.map(AppConfiguration(ac)).single().apply().flatMap(_.value)
  }

  // Updates the row if the key already exists, otherwise inserts a new one
  def setProperty(key: String, value: String)(implicit session: DBSession = AutoSession): Long = {
    val ac = AppConfiguration.column
    // getProperty gives None for a row whose value is NULL, so such a key takes the insert branch.
    if (getProperty(key).isDefined) {
      withSQL {
        update(AppConfiguration).set(ac.field("value") -> value).where.eq(ac.field("key"), key)
      }.updateAndReturnGeneratedKey.apply()
    } else {
      withSQL {
        insert.into(AppConfiguration).namedValues(ac.field("key") -> key, ac.field("value") -> value)
      }.updateAndReturnGeneratedKey.apply()
    }
  }

  /**
   * A key with no row deletes nothing.
   */
  def removeProperty(key: String)(implicit session: DBSession = AutoSession): Unit = {
    val ac = AppConfiguration.column
    withSQL {
      delete.from(AppConfiguration).where.eq(ac.field("key"), key)
    }.execute.apply()
  }
}
