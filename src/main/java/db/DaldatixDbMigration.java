/*
 * Base class for the Flyway Java migrations that need a scalikejdbc session on Flyway's own JDBC
 * connection. The Flyway entry point first makes sure a database connection pool is set up,
 * loading the application configuration only when no factory is registered under the Hikari pool
 * name. It then wraps the given connection in an ActiveSession and hands both to the subclass
 * hook.
 */
package db;

import com.daldatix.utils.common.boot.config.TypesafeConfiguration;
import com.daldatix.utils.common.boot.config.TypesafeConfigurationFactory;
import com.daldatix.utils.common.sql.HikariConnectionPool;
import com.daldatix.utils.common.sql.SqlDatabaseConnector;

import java.sql.Connection;
import java.util.Optional;
import java.util.TimeZone;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.migration.jdbc.BaseJdbcMigration;

import scala.Option;
import scala.collection.immutable.HashMap;
import scala.compat.java8.OptionConverters;

import scalikejdbc.ActiveSession;
import scalikejdbc.ConnectionPoolFactory;
import scalikejdbc.ConnectionPoolFactoryRepository;
import scalikejdbc.DBConnectionAttributes;
import scalikejdbc.TimeZoneSettings;
import scalikejdbc.Tx;

/**
 * Subclasses implement only the two-argument migrate. Flyway calls the inherited one-argument
 * method, which prepares the pool and the session before delegating.
 */
public abstract class DaldatixDbMigration extends BaseJdbcMigration {

	@Override
	public void migrate(Connection connection) throws Exception {
		// Runs before any subclass code, so DAOs that subclasses build from the pool find it
		// ready. When the configuration lacks the needed section, this throws FlywayException and
		// the subclass migration never starts.
		createConnectionPool();

		// Generate argument list for ActiveSession creation

		Option<String> driverName = OptionConverters.toScala(Optional.empty());
		// The time zone settings pass false as the conversion flag and use the JVM default zone.
		DBConnectionAttributes attributes =
				new DBConnectionAttributes(driverName, TimeZoneSettings.apply(false, TimeZone.getDefault()));
		// The Tx wraps the connection Flyway passed in, not a pooled one, so statements issued
		// through the session share Flyway's transaction on that connection.
		Option<Tx> tx = OptionConverters.toScala(Optional.of(new Tx(connection)));
		// The fourth argument marks the session as not read-only. Settings come from
		// SqlDatabaseConnector's default provider.
		ActiveSession session = new ActiveSession(connection, attributes, tx, false, SqlDatabaseConnector.defaultSettingProvider());

		migrate(connection, session);
	}

	/**
	 * Hook run once per migration, with the raw connection and a session bound to that same
	 * connection.
	 */
	protected abstract void migrate(Connection connection, ActiveSession session) throws Exception;

	/**
	 * Skips all work when a factory is already registered under the Hikari pool name. The
	 * configuration is only loaded when that lookup comes back empty.
	 */
	private void createConnectionPool() {
		Option<ConnectionPoolFactory> connectionPoolFactoryOption = ConnectionPoolFactoryRepository.get(HikariConnectionPool.NAME());

		if (connectionPoolFactoryOption.isEmpty()) {
			// Loads the configuration with an empty map of overrides.
			TypesafeConfiguration configuration = TypesafeConfigurationFactory.load(new HashMap());

			// Without the daldatix-server section there is no db-env to pick the database, so the
			// migration stops rather than running without a pool.
			if (configuration.has("daldatix-server")) {
				// The db-env string selects the database environment that SqlDatabaseConnector is
				// built for.
				String dbEnv = configuration.getConfig("daldatix-server").getString("db-env");

				// Initialize DB connection pool
				SqlDatabaseConnector sqlDatabaseConnector = new SqlDatabaseConnector(dbEnv);
				sqlDatabaseConnector.setup(null);
			} else {
				throw new FlywayException("could not load the configuration needed for migration");
			}
		}
	}
}
