/*
 * Builds scalikejdbc connection pools backed by HikariCP. Each pool creates its HikariDataSource
 * while it is being constructed, using the URL, credentials and ConnectionPoolSettings. It then
 * lends connections from that data source and closes it on close. The factory builds such pools
 * for scalikejdbc when a pool is added under the factory name "hikari". The companion's singleton
 * registers that factory before adding the default pool that names it.
 */
package com.daldatix.utils.common.sql

import javax.sql.DataSource

import com.codahale.metrics.MetricRegistry
import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import scalikejdbc.{ConnectionPool, ConnectionPoolFactory, ConnectionPoolFactoryRepository, ConnectionPoolSettings}

/**
 * [[scalikejdbc.ConnectionPool]] implementation that uses HikariCP ([[com.zaxxer.hikari.HikariDataSource]]).
 */
class HikariConnectionPool(url: String,
                           user: String,
                           password: String,
                           settings: ConnectionPoolSettings,
                           metricRegistry: Option[MetricRegistry])
  extends scalikejdbc.ConnectionPool(url, user, password, settings) {

  override val dataSource: DataSource = createDataSource(url, user, password, settings)

  override def borrow(): java.sql.Connection = dataSource.getConnection

  protected def createDataSource(url: String, user: String, password: String, settings: ConnectionPoolSettings): DataSource = {

    val config = new HikariConfig()
    config.setJdbcUrl(url)
    config.setUsername(user)
    config.setPassword(password)

    metricRegistry.foreach(registry => config.setMetricRegistry(registry))

    // Pools are labelled by their JDBC URL.
    config.setPoolName(url)

    // The validation query runs as the init SQL of each new physical connection.
    config.setConnectionInitSql(settings.validationQuery)

    config.setMinimumIdle(0)

    config.setMaximumPoolSize(settings.maxSize)

    // The idle floor is the initial size capped by the maximum: initialSize 10 with maxSize 5
    // gives 5, which replaces the 0 set above.
    val minIdle = scala.math.min(settings.initialSize, settings.maxSize)
    config.setMinimumIdle(minIdle)

    config.setConnectionTimeout(settings.connectionTimeoutMillis)

    // In HikariCP, a max lifetime of 0 means connections are not retired by age.
    config.setMaxLifetime(0)

    config.setValidationTimeout(3000)

    new HikariDataSource(config)
  }

  /**
   * Requires createDataSource, even when overridden, to have returned a HikariDataSource, or this
   * cast throws.
   */
  override def close(): Unit = dataSource.asInstanceOf[HikariDataSource].close()
}

class HikariConnectionPoolFactory(metricRegistry: Option[MetricRegistry]) extends ConnectionPoolFactory {

  override def apply(url: String, user: String, password: String, settings: ConnectionPoolSettings): HikariConnectionPool = {
    new HikariConnectionPool(url, user, password, settings, metricRegistry)
  }

}

object HikariConnectionPool {

  def apply(url: String,
            user: String,
            password: String,
            settings: ConnectionPoolSettings = ConnectionPoolSettings(),
            metricRegistry: Option[MetricRegistry] = None)(): HikariConnectionPool = {

    new HikariConnectionPool(url, user, password, settings, metricRegistry)
  }

  val NAME: String = "hikari"

  def singleton(url: String,
                user: String,
                password: String,
                settings: ConnectionPoolSettings = ConnectionPoolSettings(),
                metricRegistry: Option[MetricRegistry] = None): Unit = {

    // The factory must be registered first, because ConnectionPool.add looks it up by the name set
    // in the copied settings.
    ConnectionPoolFactoryRepository.add(HikariConnectionPool.NAME, new HikariConnectionPoolFactory(metricRegistry))

    ConnectionPool.add(ConnectionPool.DEFAULT_NAME, url, user, password,
      settings.copy(connectionPoolFactoryName = HikariConnectionPool.NAME))
  }
}
