package com.daldatix.utils.common.sql

import com.codahale.metrics.MetricRegistry
import com.typesafe.scalalogging.StrictLogging
import org.flywaydb.core.Flyway
import scalikejdbc.config.DBsWithEnv
import scalikejdbc.{ConnectionPool, ConnectionPoolFactoryRepository, DB, SettingsProvider}

import scala.util.control.NonFatal

class SqlDatabaseConnector(dbName: String) extends StrictLogging {

  /**
   * Will use the connection-pool settings taken from configuration file under <dbName>.db.*
   */
  def setup(metricRegistry: MetricRegistry = null): Unit = {

    // Registers only once, so later calls keep the first metric registry. A null registry becomes
    // None.
    if (ConnectionPoolFactoryRepository.get(HikariConnectionPool.NAME).isEmpty) {
      ConnectionPoolFactoryRepository.add(
        HikariConnectionPool.NAME,
        new HikariConnectionPoolFactory(Option(metricRegistry)))
    }

    // Must come after factory registration so that configuration naming "hikari" can resolve it.
    new DBsWithEnv(dbName).setupAll()
  }

  /**
   * Will use the connection-pool settings taken from function call.
   */
  def setup(url: String, user: String, password: String): Unit = {
    ConnectionPool.singleton(url, user, password)
    DB.connect().close()
  }

  def migrate(): Unit = {
    logger.info(s"Starting database migration for database environment: $dbName")
    val flyway: Flyway = new Flyway()
    // Uses the default pool, so setup must already have run.
    flyway.setDataSource(ConnectionPool().dataSource)
    flyway.setOutOfOrder(true)
    // Failures are logged and rethrown, so the caller does not go on with an unmigrated schema.
    try flyway.migrate() catch {
      case NonFatal(e) =>
        logger.error("Failed to run migrations.", e)
        throw e
    }
  }

  def close(): Unit = {
    new DBsWithEnv(dbName).closeAll()
  }

}

object SqlDatabaseConnector {
  val defaultSettingProvider = SettingsProvider.default
}
