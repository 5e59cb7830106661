/*
 * For each device row, gathers the device's secret configuration values and passes them to
 * CredentialsHandler.updateModelCredentialsJava together with the device name and resolved
 * address. One DeviceParameters, one config property factory backed by PostgresConfigPropertyDao,
 * and one CredentialsHandler over an SQL-backed credentials service are built once and shared by
 * all devices. Failures for a single device are printed and skipped. Only a failure of the device
 * query itself stops the migration.
 */
package db.migration;

import com.daldatix.server.credentials.CredentialsHandler;
import com.daldatix.server.credentials.CredentialsService;
import com.daldatix.server.credentials.DefaultCredentialsService;
import com.daldatix.server.credentials.dao.CredentialsDao;
import com.daldatix.server.credentials.dao.CredentialsDaoFactory;
import com.daldatix.server.devices.DeviceConfiguration;
import com.daldatix.server.devices.dao.DevicesDao;
import com.daldatix.server.devices.dao.MemoryDevicesDao;
import com.daldatix.server.devices.dao.SqlDevicesDao;
import com.daldatix.server.devices.labels.dao.SqlLabelsDao;
import com.daldatix.server.devices.parameters.DeviceParameters;
import com.daldatix.server.devices.parameters.DeviceParameters$;
import com.daldatix.server.management.config.ConfigPropertyFactory;
import com.daldatix.server.management.config.dao.PostgresConfigPropertyDao;
import com.daldatix.timeseriesstore.index.MemoryTagIndex;

import db.DaldatixDbMigration;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import scala.Option;
import scala.collection.Map$;

import scalikejdbc.ActiveSession;

/**
 * Uses the connection only to list devices. Configuration reads and credential writes go through
 * DAOs built here, which take no connection from this method.
 */
public class V9_2__config_params_hide_passwords extends DaldatixDbMigration {


	@Override
	public void migrate(Connection connection, ActiveSession session) throws SQLException {

		// The collaborators are created once per migration and reused for every device in the
		// loop.
		DeviceParameters deviceParameters = DeviceParameters$.MODULE$.apply();
		CredentialsService credentialsService = getCredentialsServiceInstance();
		ConfigPropertyFactory configPropertyFactory = new ConfigPropertyFactory(new PostgresConfigPropertyDao(), Map$.MODULE$.empty());
		CredentialsHandler credentialsHandler = new CredentialsHandler(credentialsService, deviceParameters);

		hideDevicePasswordsForAllDevices(connection, configPropertyFactory, credentialsHandler, deviceParameters);

	}

	private void hideDevicePasswordsForAllDevices(Connection connection, ConfigPropertyFactory configPropertyFactory,
			CredentialsHandler credentialsHandler, DeviceParameters deviceParameters) throws SQLException {
		// An SQLException from the device query is rethrown unchanged and aborts the migration.
		// Per-device errors never reach this level because hideDevicePasswords catches them.
		try {
			try(Statement statement = connection.createStatement();
					ResultSet devices = statement.executeQuery("SELECT id, name, ip_address FROM device")) {
				while (devices.next()) {
					// Columns 1 to 3 are id, name and ip_address, passed in that order to match
					// the parameters.
					hideDevicePasswords(devices.getString(1), devices.getString(2), devices.getString(3), configPropertyFactory, credentialsHandler,
							deviceParameters);
				}
			}

		} catch (SQLException sqlException) {
			throw sqlException;
		}
	}

	/**
	 * Handles one device. Any exception inside is caught and printed, so the loop goes on with the
	 * next device.
	 */
	private void hideDevicePasswords(String deviceId, String deviceName, String deviceIp, ConfigPropertyFactory configPropertyFactory,
			CredentialsHandler credentialsHandler, DeviceParameters deviceParameters) {
		try {
			System.out.print(String.format("Updating device ='%s'.", deviceName));

			// Keys are parameter names from DeviceParameters, and values are the device's current
			// settings read through DeviceConfiguration. Six entries are filled: SSH password and
			// key passphrase, privileged password, su password, API key and SNMP read community.
			HashMap<String, String> secretParametersMap = new HashMap<>();

			// Reads the device's configuration through the property factory, keyed by the device
			// id string.
			DeviceConfiguration deviceConfiguration = new DeviceConfiguration(deviceId, configPropertyFactory, deviceParameters);

			// Fill secure parameters configuration parameter to value map
			secretParametersMap.put(deviceParameters.passwordParameter().parameterName(), deviceConfiguration.sshConfiguration().passwordParameter());
			secretParametersMap.put(deviceParameters.keyPassphraseParameter().parameterName(), deviceConfiguration.sshConfiguration().keyPassphraseParameter());
			secretParametersMap.put(deviceParameters.privPasswordParam().parameterName(), deviceConfiguration.miscConfiguration().ciscoPrivPassword());
			secretParametersMap.put(deviceParameters.unixSuPasswordParam().parameterName(), deviceConfiguration.miscConfiguration().unixSuPassword());
			secretParametersMap.put(deviceParameters.apiKeyParam().parameterName(), deviceConfiguration.miscConfiguration().apiKey());
			secretParametersMap.put(deviceParameters.readCommunityParameter().parameterName(), deviceConfiguration.snmpConfiguration().snmpCommunity());

			// InetAddress.getByName parses a literal IP, or resolves a host name. An
			// UnknownHostException falls into the catch below and skips only this device.
			credentialsHandler.updateModelCredentialsJava(deviceName, InetAddress.getByName(deviceIp), deviceConfiguration, secretParametersMap);
			System.out.print(String.format("Updated device ='%s'.", deviceName));
		} catch (Exception ex) {
			// Catch all exceptions and log the error we encountered
			System.out.print(String.format("ERROR: Failed updating device = '%s', error info = %s.", deviceName, ex));
		}

	}

	private DevicesDao getDevicesDao() {
		MemoryDevicesDao devicesDao = new MemoryDevicesDao(new MemoryTagIndex<>(0), new SqlDevicesDao(new SqlLabelsDao()));
		devicesDao.load();

		return devicesDao;
	}

	/**
	 * Credentials are stored through the SQL DAO from CredentialsDaoFactory. The two remaining
	 * constructor arguments are empty Options.
	 */
	private CredentialsService getCredentialsServiceInstance() {
		CredentialsDao credentialsDao = new CredentialsDaoFactory().getSqlInstance();
		return new DefaultCredentialsService(credentialsDao, Option.empty(), Option.empty());
	}

}
