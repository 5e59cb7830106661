package com.daldatix.server.sensor.snmp.server;

import com.google.common.collect.Lists;
import com.daldatix.apidata.device.Device;
import com.daldatix.apidata.device.Monitored;
import com.daldatix.apidata.device.ParameterizedDevice;
import com.daldatix.server.alerts.dao.AlertsDao;
import com.daldatix.server.channels.Channel;
import com.daldatix.server.channels.ChannelService;
import com.daldatix.server.channels.snmp.SnmpChannel;
import com.daldatix.server.channels.snmp.SnmpChannel$;
import com.daldatix.server.channels.snmp.SnmpUsm;
import com.daldatix.server.devices.dao.DevicesDao;
import com.daldatix.server.license.LicenseService;
import com.daldatix.server.sensor.Manager;
import com.daldatix.server.sensor.dal.query.QueryDSL;
import com.daldatix.server.sensor.models.ExecutionResult;
import com.daldatix.server.sensor.models.integration.networkinfo.DaldatixForItSensorDeviceModel;
import com.daldatix.server.sensor.models.integration.securitydevice.ContainerStatus;
import com.daldatix.server.sensor.models.managementprocess.alerts.AlertField;
import com.daldatix.server.sensor.models.managementprocess.alerts.AlertQuery;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertModel;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity;
import com.daldatix.server.sensor.snmp.agent.DaldatixAgent;
import com.daldatix.server.sensor.snmp.exception.DaldatixException;
import com.daldatix.server.sensor.snmp.exception.InvalidOIDException;
import com.daldatix.server.utils.io.DebugUtils;
import com.daldatix.server.utils.io.NetworkUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang.NullArgumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.agent.mo.DefaultMOFactory;
import org.snmp4j.agent.mo.DefaultMOMutableTableModel;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOColumn;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.agent.mo.MOMutableColumn;
import org.snmp4j.agent.mo.MOMutableTableModel;
import org.snmp4j.agent.mo.MOTableIndex;
import org.snmp4j.agent.mo.MOTableModel;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.agent.mo.MOTableSubIndex;
import org.snmp4j.agent.mo.MOValueValidationListener;
import org.snmp4j.agent.mo.snmp.RowStatus;
import org.snmp4j.agent.mo.snmp.smi.EnumerationConstraint;
import org.snmp4j.agent.mo.snmp.smi.ValueConstraint;
import org.snmp4j.agent.mo.snmp.smi.ValueConstraintValidator;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;

import scala.Int;
import scala.Option;
import scala.collection.JavaConverters;
import scala.compat.java8.OptionConverters;

import scalikejdbc.AutoSession$;

public class DaldatixServer {
	private final ChannelService channelService;
	private final DevicesDao devicesDao;
	private final AlertsDao alertsDao;

	private int totalDefinedUsmUsers;
	protected UsmUserDescriptor usmUsers[];
	protected VacmGroupDescriptor.VacmAccessDescriptor vacmAccesDes[];
	protected CommunityDescriptor communities[];
	protected VacmGroupDescriptor vacmGroups[];
	protected VacmViewTreeFamilyDescriptor vacmFamilyTrees[];
	protected TableDescriptor tables[];
	protected ScalarDescriptor scalars[];
	protected DaldatixTrapTargetAndNotificationDescriptor targetsAndNotificationEntries[];

	private static final Logger logger = LoggerFactory.getLogger(DaldatixServer.class);
	DaldatixForItSensorDeviceModel sensor;
	Calendar startTime;
	private static DaldatixServer instance;

	/**
	 * Lazy creation with no synchronization. refresh() clears the instance so that the next call
	 * rebuilds it from the current channels.
	 */
	public static DaldatixServer getInstance() {
		if (null == instance) {
			try {
				instance = new DaldatixServer(Manager.getChannelService(), Manager.getDevicesDao(),
						Manager.getAlertsDao());
			} catch (DaldatixException ex) {
				throw new RuntimeException("Error during DaldatixServer instance generation.", ex);
			}
		}
		return instance;
	}

	public static void refresh() {
		instance = null;
	}

	/**
	 * The order matters. Communities must exist before trap targets are built, and USM users must
	 * be built before communities, since the VACM groups size themselves from the USM count.
	 */
	public void update() throws DaldatixException {

		addTableDescriptors();
		addScalarDescriptors();
		addUsmUserDescriptors();
		addCommunityDescriptors();
		addTrapTargetAndNotificationDescriptors();
		DaldatixTrapSingletonClass.getInstance().initialize(getCommunityDescriptors(), getUsmUserDescriptors());
	}

	private DaldatixServer(ChannelService channelService, DevicesDao devicesDao, AlertsDao alertsDao)
			throws DaldatixException {
		super();
		this.channelService = channelService;
		this.devicesDao = devicesDao;
		this.alertsDao = alertsDao;
		update();
		startTime = Calendar.getInstance();

	}

	private List<Channel> getAllChannels(String channelType) {
		return JavaConverters.seqAsJavaList(channelService.getAllChannels(channelType));
	}

	// OVERFLOW WARNING!!!
	/**
	 * This method retrieves the data for the scalar variables (system IP,
	 * system name and system up time)
	 * 
	 * @param descriptor
	 *            The scalar descriptor to retrieve a variable for.
	 * @return The current value of the specified scalar, or NULL if none exists.
	 */
	public Variable getScalarData(ScalarDescriptor descriptor) {
		logger.debug("DaldatixServer's getScalar Data Called");

		Variable retVal = null;
		if (descriptor.getOid().equals(DaldatixMibConstants.oidDaldatixSystemIp)) {
			retVal = new IpAddress(getSensor().getMainIpAddress());
		} else if (descriptor.getOid().equals(DaldatixMibConstants.oidDaldatixSystemName)) {
			retVal = new OctetString(getSensor().getCompleteName());
		} else if (descriptor.getOid().equals(DaldatixMibConstants.oidDaldatixSystemUpTime)) {
			// Milliseconds since the start, cast to int.
			retVal = new Integer32((int) (System.currentTimeMillis() - startTime.getTimeInMillis()));
		}
		return retVal;
	}

	/**
	 * Called when the SNMP manager sets a scalar value. Only writable scalars
	 * are accepted; the value itself is not stored.
	 * 
	 * @param descriptor
	 *            The scalar descriptor the value is set for.
	 * @param newValue
	 *            The new value.
	 * @return <code>true</code> if the scalar is writable,
	 *         <code>false</code> otherwise.
	 */
	public boolean setScalarDataToServer(ScalarDescriptor descriptor, Variable newValue) {
		boolean opStatus = false;

		if (descriptor.getAccess().equals(MOAccessImpl.ACCESS_READ_CREATE)
				|| descriptor.getAccess().equals(MOAccessImpl.ACCESS_READ_WRITE)
				|| descriptor.getAccess().equals(MOAccessImpl.ACCESS_WRITE_ONLY)) {

			if (logger.isDebugEnabled()) {
				logger.debug("The SNMP manager has attempted to set a value for OID: " + descriptor.getOid().toString());
				logger.debug("VALUE SET = " + descriptor.getValue());
			}
			try {
				opStatus = true;

			} catch (Exception ex) {
				DebugUtils.logError(logger, "Failed to set value.", ex);
				opStatus = false;
			}
		}
		return opStatus;
	}

	/**
	 * Defines the scalars served by the agent.
	 */
	public void addScalarDescriptors() {
		scalars = new ScalarDescriptor[3];
		scalars[0] = new ScalarDescriptor(DaldatixMibConstants.oidDaldatixSystemIp, MOAccessImpl.ACCESS_READ_ONLY,
				new IpAddress("0.0.0.0"));
		scalars[1] = new ScalarDescriptor(DaldatixMibConstants.oidDaldatixSystemName, MOAccessImpl.ACCESS_READ_WRITE,
				new OctetString("Unnamed device"));
		scalars[2] = new ScalarDescriptor(DaldatixMibConstants.oidDaldatixSystemUpTime, MOAccessImpl.ACCESS_READ_ONLY,
				new Integer32(0));
	}

	/**
	 * This method returns a single {@link ScalarDescriptor} for the given
	 * {@link OID}.<br/>
	 * Note that this method assumes that {@link DaldatixServer#addScalarDescriptors()}
	 * has been called at least once before this is called.
	 * 
	 * @param scalarOid
	 *            The {@link OID} which represents the scalar that the user wants
	 *            to look up.
	 * @return The matching {@link ScalarDescriptor} instance.
	 * @throws InvalidOIDException
	 *             Thrown whenever the supplied OID doesn't match any of our
	 *             scalars.
	 */
	public ScalarDescriptor getScalarDescriptor(OID scalarOid) throws InvalidOIDException {
		ScalarDescriptor retScalarDes = null;

		for (ScalarDescriptor scalar : scalars) {
			if (scalar.getOid().equals(scalarOid)) {
				retScalarDes = scalar;
			}
		}

		if (retScalarDes == null) {
			throw new InvalidOIDException("Invalid OID [" + scalarOid + "] supplied");
		}
		return retScalarDes;

	}

	/**
	 * Fills the tables member with the descriptors of the devices table and the
	 * alerts table.
	 */
	public void addTableDescriptors() {

		tables = new TableDescriptor[2];
		tables[0] = createDaldatixDeviceTableDescriptor();
		tables[1] = createDaldatixAlertTableDescriptor();
	}

	/**
	 * This method returns a single {@link TableDescriptor} for the given
	 * {@link OID}.<br/>
	 * Note that this method assumes that {@link DaldatixServer#addTableDescriptors()}
	 * has been called at least once before this is called.
	 * 
	 * @param tableOid
	 *            The {@link OID} which represents the table that the user wants
	 *            to look up.
	 * @return The matching {@link TableDescriptor} instance.
	 * @throws InvalidOIDException
	 *             Thrown whenever the supplied OID doesn't match any of our
	 *             tables.
	 */
	public TableDescriptor getTableDescriptor(OID tableOid) throws InvalidOIDException {

		TableDescriptor retTableDes = null;

		for (TableDescriptor table : tables) {
			if (table.getOID().equals(tableOid)) {
				retTableDes = table;
			}
		}

		if (retTableDes == null) {
			throw new InvalidOIDException("Invalid OID [" + tableOid + "] supplied");
		}
		return retTableDes;
	}

	/**
	 * This sub method adds a row to the devices snmp table for every monitored
	 * device that has no row yet. Devices that already have a row are left as
	 * they are.
	 */
	public synchronized void refreshDevicesTable() {

		TableDescriptor table;
		try {
			table = getTableDescriptor(DaldatixMibConstants.oidDaldatixDeviceTableEntry);
		} catch (InvalidOIDException e1) {
			logger.error("Error", e1);
			return;
		}
		for (Device container : getMonitoredSecurityContainers()) {
			try {
				InetAddress containerIp = container.getIpAddress();
				if (null == containerIp) {
					logger.error("Device " + container.getName() + " has no IP address, no row is added for it.");
					continue;
				}
				NetworkUtils utils = new NetworkUtils();
				int deviceIndex = (int) utils.getIpAddressAsLong(containerIp);

				@SuppressWarnings("rawtypes")
				Iterator rowIterator = table.getModel().iterator();
				boolean foundMatchingRow = false;
				while (rowIterator.hasNext() && !foundMatchingRow) {
					MOTableRow curRow = (MOTableRow) rowIterator.next();
					// Matches on the last index sub-identifier only, which is the single INTEGER32
					// sub-index of this table.
					if (curRow.getIndex().last() == deviceIndex) {
						foundMatchingRow = true;
					}
				}
				if (!foundMatchingRow) {

					Hashtable<OID, Variable> values = new Hashtable<OID, Variable>();
					values.put(DaldatixMibConstants.oidDaldatixDeviceName, new OctetString(container.getName()));
					values.put(DaldatixMibConstants.oidDaldatixDeviceIp, new IpAddress(container.getIpAddress()));
					values.put(DaldatixMibConstants.oidDaldatixDeviceStatus, new OctetString(""));
					values.put(DaldatixMibConstants.oidDaldatixDeviceStatusId, new Integer32(0));
					addTableRowData(DaldatixMibConstants.oidDaldatixDeviceTableEntry, deviceIndex, values);
				}

			} catch (InvalidOIDException e) {
				logger.error("Error", e);
			}
		}
	}

	/**
	 * Used to refresh our alerts table - by looking at the alerts we have defined
	 * and comparing against our SNMP table will add/remove rows from the SNMP table
	 * to ensure that alerts are properly represented in it.
	 */
	public synchronized void refreshAlertsTable() {

		// Keep track of which alert indexes we saw - so we can remove rows for
		// alerts that were deleted at some point after we last did an update.
		Vector<Integer> indexesUsed = new Vector<Integer>();

		TableDescriptor table;
		try {
			table = getTableDescriptor(DaldatixMibConstants.oidDaldatixAlertTableEntry);
		} catch (InvalidOIDException e1) {
			logger.error("Error", e1);
			return;
		}
		// Only unacknowledged alerts are fetched. Any row whose alert is acknowledged or gone gets
		// removed by the sweep below.
		List<AlertModel> alertsItr = JavaConverters
				.seqAsJavaListConverter(alertsDao.searchAlerts(
						new AlertQuery(QueryDSL.booleanField(AlertField.IsAcked).eq(false), 0, 0, null),
						AutoSession$.MODULE$))
				.asJava();
		for (AlertModel alert : alertsItr) {

			// An alert without an id throws here and stops the whole refresh, because only
			// InvalidOIDException is caught inside the loop.
			int indexValue = (Integer) alert.alertId().get();
			indexesUsed.add(indexValue);

			try {
				@SuppressWarnings("rawtypes")
				Iterator rowIterator = table.getModel().iterator();
				boolean foundMatchingRow = false;
				while (rowIterator.hasNext() && !foundMatchingRow) {
					MOTableRow curRow = (MOTableRow) rowIterator.next();
					if (curRow.getIndex().last() == indexValue) {
						foundMatchingRow = true;
					}
				}
				if (!foundMatchingRow) {

					Hashtable<OID, Variable> values = new Hashtable<OID, Variable>();
					values.put(DaldatixMibConstants.oidDaldatixAlertHeadLine, new OctetString(alert.headline()));
					values.put(DaldatixMibConstants.oidDaldatixAlertDescription, new OctetString(alert.getAlertBody()));

					// The associated device is not resolved here, so no device column value is set.
					Monitored associatedModel = null;
					if (associatedModel != null) {
						values.put(DaldatixMibConstants.oidDaldatixAlertDeviceRelatedToAlert,
								new OctetString(associatedModel.getName()));
					}
					values.put(DaldatixMibConstants.oidDaldatixAlertAutoRemidiate, new Integer32(0));
					addTableRowData(table.getOID(), indexValue, values);
				}

			} catch (InvalidOIDException e) {
				logger.error("Error", e);
			}
		}

		// Now remove any alerts that we know about but can't find any longer.
		@SuppressWarnings("rawtypes")
		Iterator rowIterator = table.getModel().iterator();
		Vector<OID> rowsToRemove = new Vector<OID>();
		while (rowIterator.hasNext()) {
			MOTableRow row = (MOTableRow) rowIterator.next();
			// indexesUsed holds boxed Integers, and last() autoboxes, so contains compares by
			// value.
			if (!indexesUsed.contains(row.getIndex().last())) {
				rowsToRemove.add(row.getIndex());
			}
		}
		for (OID rowToRemove : rowsToRemove) {
			logger.debug("Removing alert row - " + rowToRemove.last());
			table.removeRow(rowToRemove);
		}

	}

	/**
	 * This method constructs a table descriptor for our devices table.
	 * 
	 * @return Returns the newly constructed table descriptor
	 */
	private TableDescriptor createDaldatixDeviceTableDescriptor() {
		// Single INTEGER32 sub-index (1..10000)
		MOFactory moFactory = DefaultMOFactory.getInstance();
		MOTableSubIndex[] daldatixDeviceTableEntryIndexes = new MOTableSubIndex[] {
				moFactory.createSubIndex(null, SMIConstants.SYNTAX_INTEGER32, 1, 10000), };
		MOTableIndex daldatixDeviceTableEntryIndex = moFactory.createIndex(daldatixDeviceTableEntryIndexes, true);

		@SuppressWarnings("rawtypes")
		final MOMutableColumn[] columns = new MOMutableColumn[DaldatixMibConstants.DEVICE_TABLE_COLS];
		columns[DaldatixMibConstants.idxDaldatixDeviceName] = new ColumnDescriptor(DaldatixMibConstants.colDaldatixDeviceName, SMIConstants.SYNTAX_OCTET_STRING, moFactory.createAccess(11),
				new OctetString("unnamed device"));
		columns[DaldatixMibConstants.idxDaldatixDeviceIp] = new ColumnDescriptor(DaldatixMibConstants.colDaldatixDeviceIp, SMIConstants.SYNTAX_IPADDRESS, moFactory.createAccess(9),
				new IpAddress("1.1.1.1"));
		columns[DaldatixMibConstants.idxDaldatixDeviceStatus] = new ColumnDescriptor(DaldatixMibConstants.colDaldatixDeviceStatus, SMIConstants.SYNTAX_OCTET_STRING, moFactory.createAccess(9),
				new OctetString("Active"));
		columns[DaldatixMibConstants.idxDaldatixDeviceStatusId] = new ColumnDescriptor(DaldatixMibConstants.colDaldatixDeviceStatusId, SMIConstants.SYNTAX_INTEGER32, moFactory.createAccess(9),
				new Integer32(1));
		columns[DaldatixMibConstants.idxDaldatixDeviceRowStatus] = new RowStatus<>(DaldatixMibConstants.colDaldatixDeviceRowStatus);

		// Restrict the row status column to the valid row status values.
		@SuppressWarnings("unchecked")
		ValueConstraint daldatixRowStatusVC = new EnumerationConstraint(
				new int[] { RowStatus.active, RowStatus.notInService, RowStatus.notReady, RowStatus.createAndGo,
						RowStatus.createAndWait, RowStatus.destroy });

		@SuppressWarnings("unchecked")
		MOValueValidationListener validationlistener = new ValueConstraintValidator(daldatixRowStatusVC);
		columns[DaldatixMibConstants.idxDaldatixDeviceRowStatus].addMOValueValidationListener(validationlistener);

		MOTableModel daldatixDeviceTableModel = new DaldatixMOMutableTableModel(
				DaldatixMibConstants.oidDaldatixDeviceTableEntry);
		// Use our own row factory.
		((MOMutableTableModel) daldatixDeviceTableModel)
				.setRowFactory(new TableRowFactory(DaldatixMibConstants.oidDaldatixDeviceTableEntry));

		// Create a new table
		return new TableDescriptor(DaldatixMibConstants.oidDaldatixDeviceTableEntry, daldatixDeviceTableEntryIndex, columns,
				daldatixDeviceTableModel);
	}

	/**
	 * This method constructs a table descriptor for our alerts table.
	 * 
	 * @return Returns the newly constructed table descriptor
	 */
	private TableDescriptor createDaldatixAlertTableDescriptor() {
		// Single INTEGER32 sub-index (1..10000)
		MOFactory moFactory = DefaultMOFactory.getInstance();
		MOTableSubIndex[] daldatixAlertTableEntryIndexes = new MOTableSubIndex[] {
				moFactory.createSubIndex(DaldatixMibConstants.oidDaldatixAlertTableEntryIndex,
						SMIConstants.SYNTAX_INTEGER32, 1, 10000), };
		MOTableIndex daldatixAlertTableEntryIndex = moFactory.createIndex(daldatixAlertTableEntryIndexes, true);

		@SuppressWarnings("rawtypes")
		final MOColumn[] columns = new MOColumn[DaldatixMibConstants.ALERT_TABLE_COLS];
		columns[DaldatixMibConstants.idxDaldatixAlertHeadLine] = new ColumnDescriptor(DaldatixMibConstants.colDaldatixAlertHeadLine, SMIConstants.SYNTAX_OCTET_STRING, moFactory
				.createAccess(9),
				new OctetString("default headline"));
		columns[DaldatixMibConstants.idxDaldatixAlertDescription] = new ColumnDescriptor(DaldatixMibConstants.colDaldatixAlertDescription, SMIConstants.SYNTAX_OCTET_STRING, moFactory
				.createAccess(9),
				new OctetString("default description"));
		columns[DaldatixMibConstants.idxDaldatixAlertDeviceRelatedToAlert] = new ColumnDescriptor(DaldatixMibConstants.colDaldatixAlertDeviceRelatedToAlert, SMIConstants.SYNTAX_OCTET_STRING, moFactory
				.createAccess(9),
				new OctetString("unnamed device"));
		columns[DaldatixMibConstants.idxDaldatixAlertAutoRemidiate] = new ColumnDescriptor(DaldatixMibConstants.colDaldatixAlertAutoRemidiate, SMIConstants.SYNTAX_INTEGER32, moFactory
				.createAccess(9),
				new Integer32(1));
		columns[DaldatixMibConstants.idxDaldatixAlertRowStatus] = new RowStatus<>(DaldatixMibConstants.colDaldatixAlertRowStatus);

		// Restrict the row status column to the valid row status values.
		@SuppressWarnings("unchecked")
		ValueConstraint daldatixRowStatusVC = new EnumerationConstraint(
				new int[] { RowStatus.active, RowStatus.notInService, RowStatus.notReady, RowStatus.createAndGo,
						RowStatus.createAndWait, RowStatus.destroy });
		@SuppressWarnings("rawtypes")
		RowStatus daldatixRowStatus = (RowStatus) columns[DaldatixMibConstants.idxDaldatixAlertRowStatus];

		@SuppressWarnings("unchecked")
		MOValueValidationListener validationlistener = new ValueConstraintValidator(daldatixRowStatusVC);
		daldatixRowStatus.addMOValueValidationListener(validationlistener);

		MOTableModel daldatixAlertTableModel = new DaldatixMOMutableTableModel(
				DaldatixMibConstants.oidDaldatixAlertTableEntry);
		// Use our own row factory.
		((MOMutableTableModel) daldatixAlertTableModel)
				.setRowFactory(new TableRowFactory(DaldatixMibConstants.oidDaldatixAlertTableEntry));

		return new TableDescriptor(DaldatixMibConstants.oidDaldatixAlertTableEntry, daldatixAlertTableEntryIndex, columns,
				daldatixAlertTableModel);
	}

	/**
	 * This method adds a row to a table - given the index and OID of the new row
	 * (created based on the new index and the table OID). This method assumes
	 * the table exists.
	 * 
	 * @param tableOid
	 *            The {@link OID} which represents the table that the user wants
	 *            to look up.
	 * @param index
	 *            The index of the new row
	 * @param values
	 *            Hashtable mapping the column IDs to their values. The key is
	 *            the table entry OID with the column ID appended. The status
	 *            column shouldn't be set, as it will be set automatically to
	 *            indicate the row in question is valid and can be accessed.
	 * @throws InvalidOIDException
	 *             Thrown whenever the supplied OID doesn't match any of our
	 *             tables.
	 */
	@SuppressWarnings("unchecked")
	public void addTableRowData(OID tableOid, int index, Hashtable<OID, Variable> values) throws InvalidOIDException {

		boolean oidNotFound = true;

		for (TableDescriptor table : tables) {

			MOTableModel model = table.getModel();
			if (table.getOID().equals(tableOid)) {
				// One slot per declared column; the last column, the row status, receives the status
				// value below.
				Variable[] rowValues = new Variable[table.getColumnCount()];
				for (int iCol = 0; iCol < table.getColumnCount(); iCol++) {
					MOColumn<?> column = table.getColumn(iCol);

					// The values are keyed by the table entry OID with the
					// column ID appended.
					OID valueOid = (OID) table.getID().clone();
					valueOid.append(column.getColumnID());

					// Columns that are absent from the map stay null in the row.
					rowValues[iCol] = values.get(valueOid);
				}
				// 1 is RowStatus.active, so rows added by the server are visible at once.
				rowValues[(rowValues.length - 1)] = new Integer32(1); // Add
																		// default
																		// status
																		// value
				Variable[] idx = { new Integer32(index) };
				// Builds the row index from the single INTEGER32 sub-index. For example, index 42
				// gives the OID suffix 42.
				OID rowIndex = table.getIndexDef().getIndexOID(idx);
				MOTableRow alertRow = table.createRowFromServer(rowIndex, rowValues);

				((DefaultMOMutableTableModel) model).addRow(alertRow);
				// The model is mutated in place, and setting it back keeps the descriptor pointing
				// at the same model.
				table.setModel(model);
				oidNotFound = false;
			}
		}
		if (oidNotFound) {
			throw new InvalidOIDException("OID not supported : " + tableOid);
		}
	}

	/**
	 * Called when the SNMP manager sets a row in a table. Only the devices table
	 * is accepted, and the row is only logged. Note that the columns array will
	 * contain the columns of the row with the index before it (the row index is
	 * actually just another value in the row)
	 * 
	 * @param tableOid
	 *            The {@link OID} which represents the table that the user wants
	 *            to look up.
	 * @param columns
	 *            The new columns. The row index is actually contained in the row
	 *            itself.
	 * @return <code>true</code> for the devices table, <code>false</code>
	 *         otherwise.
	 */
	public boolean setTableDataToServer(OID tableOid, Variable[] columns) {
		boolean opStatus = false;

		for (TableDescriptor table : tables) {

			// Only the devices table accepts row sets; all other tables return false even when the
			// OID is known.
			if (table.getOID().equals(tableOid) && tableOid.equals(DaldatixMibConstants.oidDaldatixDeviceTableEntry)) {

				if (logger.isDebugEnabled()) {
					logger.debug("SNMP manager has set a row in the device table");
					logger.debug("===================================");
					for (int j = 0; j < columns.length; j++) {
						logger.debug("column [" + j + "] = " + columns[j]);
					}
					logger.debug("===================================");
				}

				opStatus = true;
			}

		}

		return opStatus;
	}

	/**
	 * This method is invoked whenever a user deletes/frees a row via SNMP. It
	 * indicates that the user is giving up on using the index specified as a row
	 * index.
	 * 
	 * @param tableOid
	 *            The {@link OID} which represents the table that the user wants
	 *            to look up.
	 * @param index
	 *            The index of the row that has been freed.
	 * @return <code>true</code> for the devices and alerts tables.
	 * @throws InvalidOIDException
	 *             Thrown whenever the supplied OID doesn't match the devices or
	 *             alerts table.
	 */
	public boolean freeTableDataFromServer(OID tableOid, OID index) throws InvalidOIDException {

		boolean oidNotFound = true;
		boolean opStatus = false;

		for (TableDescriptor table : tables) {

			// Both branches only log. No data is deleted from the server side.
			if (table.getOID().equals(tableOid) && tableOid.equals(DaldatixMibConstants.oidDaldatixDeviceTableEntry)) {

				if (logger.isDebugEnabled()) {
					logger.debug("User has deleted row for an daldatix device");
					logger.debug("===================================");
					logger.debug("row index = [" + index + "]");
					logger.debug("===================================");
				}
				opStatus = true;
				oidNotFound = false;

			} else if (table.getOID().equals(tableOid) && tableOid.equals(DaldatixMibConstants.oidDaldatixAlertTableEntry)) {
				if (logger.isDebugEnabled()) {
					logger.debug("User has deleted row for an alert device");
					logger.debug("===================================");
					logger.debug("row index = [" + index + "]");
					logger.debug("===================================");
				}
				opStatus = true;
				oidNotFound = false;
			}

		}
		if (oidNotFound) {
			throw new InvalidOIDException("OID not supported : " + tableOid);
		}

		return opStatus;
	}

	/**
	 * This method is called whenever a user attempts to set a value in a column of
	 * one of the rows in our table. If the value cannot be set or the index isn't
	 * valid, return <code>false</code> and an error status will end up getting
	 * returned to the SNMP manager.
	 * 
	 * @param col
	 *            The column instance in question, not NULL.
	 * @param row
	 *            The row that contains the value, not null.
	 * @param value
	 *            The new value.
	 * @return <code>true</code> if the value was accepted or
	 *         <code>false</code> if an unknown table OID was encountered.
	 */
	public boolean setColumnDataToServer(ColumnDescriptor col, MOTableRow row, Variable value) {
		OID tableOid = col.getTable().getOID();
		OID index = row.getIndex();
		boolean opStatus = false;

		if (tableOid.equals(DaldatixMibConstants.oidDaldatixDeviceTableEntry)) {
			switch (col.getColumnID()) {
			// Device name column: only accepted for a known device.
			case DaldatixMibConstants.colDaldatixDeviceName:
				ExecutionResult<Device> container;
				try {
					// The row index is turned back into an IP address to find the device. This
					// mirrors the packing used in refreshDevicesTable.
					container = getContainerByMainIp(new NetworkUtils().getIpAddressFromLong(index.last()), true);
				} catch (UnknownHostException e) {
					logger.error("Error", e);
					return false;
				}
				if (!container.isOk()) {
					return false;
				}
				break;
			case DaldatixMibConstants.colDaldatixDeviceIp:
			case DaldatixMibConstants.colDaldatixDeviceStatus:
			case DaldatixMibConstants.colDaldatixDeviceStatusId:
			// The cases fall through on purpose, so any other column is accepted without a check.
			default:
				// These columns aren't editable
			}
			opStatus = true;

		} else if (tableOid.equals(DaldatixMibConstants.oidDaldatixAlertTableEntry)) {
			switch (col.getColumnID()) {
			default:
				// These columns aren't editable
			}
			opStatus = true;

		}

		return opStatus;
	}

	/**
	 * This method retrieves the data for the specified column and row.
	 * 
	 * @param descriptor
	 *            The column instance in question, not NULL.
	 * @param row
	 *            The row whose index identifies the device or alert.
	 * @return The current value of the specified column, or NULL if unable to
	 *         retrieve said value.
	 */
	@SuppressWarnings("unchecked")
	public Variable getColumnData(ColumnDescriptor descriptor, MOTableRow row) {
		logger.debug("DaldatixServer's getColumnData called");

		Variable retVal = null;
		OID index = row.getIndex();

		if (descriptor.getTable().getOID().equals(DaldatixMibConstants.oidDaldatixDeviceTableEntry)) {
			// Reverses the IP-to-int packing of the row index to find the device.
			int indexIpAsInt = index.last();
			InetAddress deviceIp;
			try {
				deviceIp = new NetworkUtils().getIpAddressFromLong(indexIpAsInt);
			} catch (UnknownHostException e) {
				logger.error("Error", e);
				return null;
			}

			ExecutionResult<Device> container = getContainerByMainIp(deviceIp, true);
			if (!container.isOk()) {
				// The row of a device that is gone leaves the table; a walk goes on to the next row.
				descriptor.getTable().removeRow(index);
				return null;
			}

			switch (descriptor.getColumnID()) {
			case DaldatixMibConstants.colDaldatixDeviceName:
				retVal = new OctetString(container.getRetval().getName());
				break;
			case DaldatixMibConstants.colDaldatixDeviceIp:
				retVal = new IpAddress(container.getRetval().getIpAddress());
				break;
			case DaldatixMibConstants.colDaldatixDeviceStatus:
				ExecutionResult<ContainerStatus> status = getContainerStatus(container.getRetval().getUid());
				if (status.isOk()) {
					retVal = new OctetString(status.getRetval().getFriendlyName());
				} else {
					retVal = new OctetString("Failed to get device status.");
				}
				break;
			case DaldatixMibConstants.colDaldatixDeviceStatusId:
				ExecutionResult<ContainerStatus> statusForId = getContainerStatus(container.getRetval().getUid());
				if (statusForId.isOk()) {
					// The status ID is the ordinal position of the status in ContainerStatus
					// values. 9999 marks a failed lookup.
					retVal = new Integer32(ContainerStatus.ALL_OKAY.values().indexOf(statusForId.getRetval()));
				} else {
					retVal = new Integer32(9999);
				}
				break;
			default:
			}
		} else if (descriptor.getTable().getOID().equals(DaldatixMibConstants.oidDaldatixAlertTableEntry)) {
			int indexAlertIdAsInt = index.last();
			Optional<AlertModel> line = OptionConverters
					.toJava(alertsDao.findByAlertId(indexAlertIdAsInt, AutoSession$.MODULE$));
			// Rows for alerts that no longer exist are dropped lazily, at the point where they are
			// read.
			if (!line.isPresent()) {
				// remove this row and throw an exception.
				descriptor.getTable().removeRow(index);

				throw new RuntimeException("Failed to find line.");

			}

			switch (descriptor.getColumnID()) {
			case DaldatixMibConstants.colDaldatixAlertHeadLine:
				retVal = new OctetString(line.get().headline());
				break;
			case DaldatixMibConstants.colDaldatixAlertDescription:
				// Truncate descriptions to 100 characters.
				String description = line.get().getAlertBody();
				// Descriptions longer than 100 characters are cut to 100 and given "...", so the
				// value is at most 103 characters.
				if (description.length() > 100) {
					description = description.substring(0, 100) + "...";
				}
				retVal = new OctetString(description);
				break;
			case DaldatixMibConstants.colDaldatixAlertDeviceRelatedToAlert:
				// Empty, and no value, for an alert whose device is gone.
				Optional<Device> deviceById = OptionConverters.toJava(Manager.getDevicesDao()
						.findDeviceById(line.get().associatedDeviceId(), AutoSession$.MODULE$));
				if (deviceById.isPresent()) {
					retVal = new OctetString(deviceById.get().getName());
				}
				break;
			case DaldatixMibConstants.colDaldatixAlertAutoRemidiate:
				retVal = new Integer32(0);
				break;
			default:

			}
		}

		return retVal;
	}

	public void addUsmUserDescriptors() {
		logger.debug("In addUsmUserDescriptors");
		// defineNewUsmUser also sets totalDefinedUsmUsers, which addVacmGroupDescriptors uses
		// later. This method has to run before addCommunityDescriptors.
		List<Variable[]> usmUserDetails = defineNewUsmUser();
		usmUsers = new UsmUserDescriptor[usmUserDetails.size()];
		for (int i = 0; i < usmUsers.length; i++) {
			Variable usrDetail[] = usmUserDetails.get(i);
			// Logs the user name, the two algorithm OIDs and the host. The passwords at slots 2
			// and 4 are left out.
			logger.debug("value of i =" + i + "usrname" + usrDetail[0] + "Authpro" + usrDetail[1] + "PrivPro"
					+ usrDetail[3] + "hostAddress" + usrDetail[5]);
			usmUsers[i] = new UsmUserDescriptor((OctetString) usrDetail[0], (OID) usrDetail[1],
					(OctetString) usrDetail[2], (OID) usrDetail[3], (OctetString) usrDetail[4],
					usrDetail[5].toString());
		}
	}

	public void addCommunityDescriptors() {
		logger.debug("In addCommunityDescriptors");
		communities = defineNewCommunities();
		addVacmGroupDescriptors();
		addVacmViewTreeFamilyDescriptors();
	}

	public void addVacmGroupDescriptors() {
		logger.debug("In addVacmGroupDescriptors");
		// One VACM group per community followed by one per USM user, in that order. Index j fills
		// the array sequentially.
		int communityCount = (null == communities ? 0 : communities.length);
		int usmCount = totalDefinedUsmUsers;
		vacmGroups = new VacmGroupDescriptor[communityCount + usmCount];
		vacmAccesDes = new VacmGroupDescriptor.VacmAccessDescriptor[vacmGroups.length];
		int j = 0;
		for (int r = 0; r < communityCount; r++) {
			// The fields are group name, SNMP security model 2 (v2c), security level 1
			// (noAuthNoPriv), security name and community.
			Variable groupVarbind[][] = { { new OctetString("v1v2group"), new Integer32(2), new Integer32(1),
					communities[r].getSecurityName(), communities[r].getCommunityString() } };

			for (Variable[] aGroupVarbind : groupVarbind) {
				if (j < vacmGroups.length) {
					vacmGroups[j] = new VacmGroupDescriptor(aGroupVarbind[0], aGroupVarbind[1], aGroupVarbind[2],
							aGroupVarbind[3], aGroupVarbind[4]);
					vacmAccesDes[j] = vacmGroups[j].getvacmAccessObj();
					j++;
				}
			}
		}
		for (int r = 0; r < usmCount; r++) {
			Variable groupVarbind[][] = {
					{ new OctetString("v3group"), new Integer32(3), new Integer32(3), usmUsers[r].getSecurityName(),
							new OctetString() } };

			if (j < vacmGroups.length) {
				vacmGroups[j] = new VacmGroupDescriptor(groupVarbind[0][0], groupVarbind[0][1], groupVarbind[0][2],
						groupVarbind[0][3], groupVarbind[0][4]);
				vacmAccesDes[j] = vacmGroups[j].getvacmAccessObj();
				j++;
			} else {
				logger.debug("VacmGrp array index is exceeding limit. Not able to add usmUser! user:"
						+ usmUsers[r].getSecurityName());
			}
		}
	}

	public void addVacmViewTreeFamilyDescriptors() {
		logger.debug("In addVacmViewFamilyTreeDescriptors");
		// The view names are taken from the first access entry: read, write and notify, in that
		// order. When no groups exist, viewNames stays all null.
		Variable[] familySubtree = { new OID("1.3"), new OID("1.3.6.1.4.1.34854"), new OID("1.3.6.1.4.1.34854") };
		vacmFamilyTrees = new VacmViewTreeFamilyDescriptor[familySubtree.length];

		OctetString[] viewNames = new OctetString[familySubtree.length];

		if (null != vacmAccesDes && vacmAccesDes.length > 0) {
			viewNames = new OctetString[] { vacmAccesDes[0].getReadView(), vacmAccesDes[0].getWriteView(),
					vacmAccesDes[0].getNotifyView() };
		}

		for (int i = 0; i < familySubtree.length; i++) {
			vacmFamilyTrees[i] = new VacmViewTreeFamilyDescriptor(viewNames[i], (OID) familySubtree[i]);
		}
	}

	public OctetString[] getCommunityStrings() {
		logger.debug("In getCommunityStrings");

		if (null == communities || communities.length == 0) {
			return new OctetString[0];
		} else {
			OctetString[] communityStrings = new OctetString[communities.length];
			for (int i = 0; i < communities.length; i++) {
				communityStrings[i] = communities[i].getCommunityString();
			}
			return communityStrings;
		}
	}

	public CommunityDescriptor[] defineNewCommunities() {
		logger.debug("In defineNewCommunityString");

		Vector<CommunityDescriptor> communities = new Vector<CommunityDescriptor>();
		// Only channels with a community defined become communities. hostAddress must be present,
		// or get() throws.
		for (SnmpChannel snmpChannel : getAllChannels(SnmpChannel$.MODULE$.ChannelType()).stream().map(SnmpChannel::new)
				.collect(Collectors.toList())) {
			Option<String> community = snmpChannel.community();
			if (community.isDefined()) {
				communities.add(new CommunityDescriptor(new OctetString(community.get()),
						DaldatixAgent.getLocalEngineId(), snmpChannel.hostAddress().get()));
			}
		}

		return communities.toArray(new CommunityDescriptor[communities.size()]);
	}

	@SuppressWarnings("Duplicates")
	public List<Variable[]> defineNewUsmUser() {
		logger.debug("In defineNewUsmUser");

		List<SnmpChannel> snmpChannels = getAllChannels(SnmpChannel$.MODULE$.ChannelType()).stream()
				.map(SnmpChannel::new).collect(Collectors.toList());

		List<Variable[]> usmUsers = Lists.newArrayList();
		for (SnmpChannel snmpChannel : snmpChannels) {

			// A security name marks a channel as v3. The algorithms and passwords are then
			// required, and an exception is thrown at the first one missing.
			if (snmpChannel.snmpV3UsmSecurityName().isDefined()) {
				if (snmpChannel.snmpV3UsmAuthAlgorithm().isEmpty()) {
					throw new IllegalStateException("SNMP v3 auth algorithm is empty");
				}
				final OID authAlgorithm;
				switch ((SnmpUsm.AuthAlgorithm) snmpChannel.snmpV3UsmAuthAlgorithm().get()) {
				case MD5:
					authAlgorithm = AuthMD5.ID;
					break;
				case SHA:
					authAlgorithm = AuthSHA.ID;
					break;
				default:
					throw new RuntimeException("Unsupported auth algorithm in use.");
				}

				if (snmpChannel.snmpV3UsmPrivAlgorithm().isEmpty()) {
					throw new IllegalStateException("SNMP v3 Priv algorithm is empty");
				}
				final OID privAlgorithm;
				switch ((SnmpUsm.PrivAlgorithm) snmpChannel.snmpV3UsmPrivAlgorithm().get()) {
				case AES128:
					privAlgorithm = PrivAES128.ID;
					break;
				case AES192:
					privAlgorithm = PrivAES192.ID;
					break;
				case AES256:
					privAlgorithm = PrivAES256.ID;
					break;
				case TRIPLE_DES:
					privAlgorithm = Priv3DES.ID;
					break;
				default:
					throw new RuntimeException("Unsupported priv algorithm in use.");
				}

				if (snmpChannel.snmpV3UsmSecurityName().isEmpty()) {
					throw new IllegalStateException("SNMP v3 security name is empty");
				}
				if (snmpChannel.snmpV3UsmAuthPassword().isEmpty()) {
					throw new IllegalStateException("SNMP v3 auth password is empty");
				}
				if (snmpChannel.snmpV3UsmPrivPassword().isEmpty()) {
					throw new IllegalStateException("SNMP v3 priv password is empty");
				}
				// Slot order is name, auth OID, auth password, priv OID, priv password and host.
				// addUsmUserDescriptors reads these slots by index.
				usmUsers.add(new Variable[] { new OctetString(snmpChannel.snmpV3UsmSecurityName().get()), authAlgorithm,
						new OctetString(snmpChannel.snmpV3UsmAuthPassword().get()), privAlgorithm,
						new OctetString(snmpChannel.snmpV3UsmPrivPassword().get()),
						new OctetString(snmpChannel.hostAddress().get()) });
			}
		}

		// This count is used to size the VACM group array, so the USM list must be built before
		// the groups.
		totalDefinedUsmUsers = usmUsers.size();
		return usmUsers;

	}

	public void addTrapTargetAndNotificationDescriptors() throws DaldatixException {
		logger.debug("In addCommunityStrings");

		Vector<String> trapTargetAddresses = new Vector<String>();
		Vector<Variable[]> targetAndNotificationVB = new Vector<Variable[]>();
		List<SnmpChannel> snmpChannels = getAllChannels(SnmpChannel$.MODULE$.ChannelType()).stream()
				.map(SnmpChannel::new).collect(Collectors.toList());
		// Creates one trap target, with its own target params, for each channel and its own community.
		for (CommunityDescriptor community : this.communities) {
			Lists.newArrayList();
			for (SnmpChannel trapTarget : snmpChannels) {
				if (!trapTarget.community().isDefined() || !community.getCommunityString()
						.equals(new OctetString(trapTarget.community().get()))
						|| !community.getHostAddress().equals(trapTarget.hostAddress().get())) {
					continue;
				}
				String ipAddress = trapTarget.hostAddress().get();
				// 162 is the standard SNMP trap port.
				String targetAddress = ipAddress + "/162";
				trapTargetAddresses.add(targetAddress);

				targetAndNotificationVB.add(new Variable[] {
						new OctetString("notificationV2c_" + community + ipAddress), // target
						// name
						new OctetString(new UdpAddress(targetAddress).getValue()), // target
						// address
						new OctetString("notify"), // notification tag
						new OctetString("v2c_" + community.getCommunityString() + ipAddress), // target params name
						community.getSecurityName(), // security name
						new OctetString("default"), // Context name
						new Integer32(1),
						new Integer32(2),
						new Integer32(1)
				});

			}
		}
		for (UsmUserDescriptor user : this.usmUsers) {
			for (SnmpChannel trapTarget : snmpChannels) {
				if (!trapTarget.snmpV3UsmSecurityName().isDefined() || !user.getSecurityName()
						.equals(new OctetString(trapTarget.snmpV3UsmSecurityName().get()))
						|| !user.getHostAddress().equals(trapTarget.hostAddress().get())) {
					continue;
				}
				String ipAddress = trapTarget.hostAddress().get();
				String targetAddress = ipAddress + "/162";
				trapTargetAddresses.add(targetAddress);

				targetAndNotificationVB.add(new Variable[] {
						new OctetString("notificationV3_" + user.getSecurityName() + ipAddress), // target
						// name
						new OctetString(new UdpAddress(targetAddress).getValue()), // target
						// address
						new OctetString("notify"), // notification tag
						new OctetString("v3notify_" + user.getSecurityName() + ipAddress), // target params name
						user.getSecurityName(), // security name
						new OctetString("default"), // Context name
						new Integer32(3),
						new Integer32(3),
						new Integer32(3)
				});

			}
		}

		// Now build array of targetAndNotification that we can send to the
		// constructor
		try {
			this.targetsAndNotificationEntries = new DaldatixTrapTargetAndNotificationDescriptor[targetAndNotificationVB
					.size()];
			for (int i = 0; i < targetAndNotificationVB.size(); i++) {
				// Slot 4 is the security name. Any target whose name matches no community or USM
				// user stops the whole update with DaldatixException.
				if (!isSecurityStringValid((OctetString) (targetAndNotificationVB.get(i)[4]))) {
					logger.error("Security String: " + targetAndNotificationVB.get(i)[4] + "is not valid.");
					throw new DaldatixException("Invalid Security String! " + targetAndNotificationVB.get(i)[4]);
				}
				this.targetsAndNotificationEntries[i] = new DaldatixTrapTargetAndNotificationDescriptor(
						targetAndNotificationVB.get(i)[0], // target name
						targetAndNotificationVB.get(i)[1], // target address
						targetAndNotificationVB.get(i)[2], // notification tag
						targetAndNotificationVB.get(i)[3], // target params
															// name
						targetAndNotificationVB.get(i)[4], // security name
						targetAndNotificationVB.get(i)[5], // Context name
						targetAndNotificationVB.get(i)[6],
						targetAndNotificationVB.get(i)[7],
						targetAndNotificationVB.get(i)[8]
				);
			}
		} catch (InvalidOIDException ex) {
			logger.error("Error", ex);
		}

	}

	public boolean isSecurityStringValid(OctetString secString) {
		logger.debug("In isSecurityStringValid: " + secString);
		logger.debug("Looking in security Strings...");
		int j, k;
		// Communities are checked first, then USM users. The first match returns true.
		for (j = 0; j < this.communities.length; j++) {
			if (this.communities[j].getSecurityName().equals(secString)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Security String: " + secString + " is valid");
				}
				return true;
			}
		}
		// Always true at this point, since the loop above only ends early by returning.
		if (j >= this.communities.length) {
			logger.debug("Looking in usm users...");
			for (k = 0; k < this.usmUsers.length; k++) {
				if (this.usmUsers[k].getSecurityName().equals(secString)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Security String: " + secString + " is valid");
					}
					return true;
				}
			}
		}
		// False implies no match.
		logger.error("Security String: " + secString + " is not valid, returning false.");
		return false;
	}

	private DaldatixForItSensorDeviceModel getSensor() {
		if (null == sensor) {
			// Loaded lazily on the first scalar read.
			sensor = Manager.getDaldatixServer();
		}
		return sensor;
	}

	public TableDescriptor[] getTables() {
		return tables;
	}

	public TableDescriptor[] getTableDescriptors() {
		return this.tables;
	}

	public ScalarDescriptor[] getScalarDescriptors() {
		return this.scalars;
	}

	public DaldatixTrapTargetAndNotificationDescriptor[] getTrapTargetAndNotificationDescriptors() {
		return this.targetsAndNotificationEntries;
	}

	public VacmGroupDescriptor[] getVacmGroupDescriptors() {
		return this.vacmGroups;
	}

	public VacmGroupDescriptor.VacmAccessDescriptor[] getVacmAccessDescriptors() {
		return this.vacmAccesDes;
	}

	public VacmViewTreeFamilyDescriptor[] getVacmViewTreeFamilyDescriptors() {
		return this.vacmFamilyTrees;
	}

	public UsmUserDescriptor[] getUsmUserDescriptors() {
		return this.usmUsers;
	}

	public CommunityDescriptor[] getCommunityDescriptors() {
		return this.communities;
	}

	private Collection<Device> getMonitoredSecurityContainers() {
		List<Device> retval = new ArrayList<Device>();

		final LicenseService licenseService = Manager.getLicenseService();
		final int maximumAllowedDevices = licenseService.maximumAllowedDevices();
		licenseService.maximumAllowedSpecialDevices();
		int currentlyLicensedStandard = 0;
		int currentlyLicensedSpecial = 0;

		for (Device container : getAllSecurityContainers()) {
			if (container.monitoringEnabled()) {
				// The counter goes up after the comparison. This keeps the first
				// maximumAllowedDevices enabled devices in DAO order; for example, a limit of 2
				// keeps the first two.
				if (currentlyLicensedStandard++ < maximumAllowedDevices) {
					retval.add(container);
				}
			}
		}

		return retval;
	}

	/**
	 * Retrieves the container entity which correspond to the given IP.
	 *
	 * @param ipToFindBy
	 *            The IP that the original container should have as the main.
	 * @param logError
	 *            Whether or not to log an error when no container is found.
	 * @return {@link ExecutionResult} instance which might carry a {@link Device}
	 *         instance inside or an error indication.
	 */
	private ExecutionResult<Device> getContainerByMainIp(InetAddress ipToFindBy, boolean logError) {

		if (logger.isDebugEnabled()) {
			logger.debug("Looking for container by main IP " + ipToFindBy.getHostAddress());
		}

		for (Device candidate : getAllSecurityContainers()) {
			// Returns the first device whose IP is equal. Objects.equals means a null device IP
			// never matches a non-null address.
			if (Objects.equals(candidate.getIpAddress(), ipToFindBy)) {
				return ExecutionResult.createOkResponse(candidate);
			}
		}

		logger.debug("Container could not be found by IP " + ipToFindBy.getHostAddress());
		return ExecutionResult.createErrorResponse(
				new Exception("Couldn't find a matching container - " + ipToFindBy.getHostAddress() + "."), logError);
	}

	private List<Device> getAllSecurityContainers() {
		return JavaConverters.seqAsJavaListConverter(devicesDao.findAll(AutoSession$.MODULE$)).asJava();
	}

	private ExecutionResult<ContainerStatus> getContainerStatus(String containerId) {
		AlertSeverity maxSeverity = AlertSeverity.INFO;

		// Get all unack'd alerts for container
		List<AlertModel> alertsItr = JavaConverters.seqAsJavaListConverter(
				alertsDao.searchAlerts(
						new AlertQuery(
								QueryDSL.booleanField(AlertField.IsAcked).eq(false)
								.and(QueryDSL.uuidField(
										AlertField.AssociatedModel).eq(
												UUID.fromString(containerId))),
												Integer.MAX_VALUE, 0, null),
												AutoSession$.MODULE$)).asJava();
		for (AlertModel alert : alertsItr) {

			// Keeps the highest severity among the unacknowledged alerts for the device. With no
			// alerts, the result stays INFO, which maps to ALL_OKAY.
			if (maxSeverity.compareTo(alert.severity()) < 0) {
				maxSeverity = alert.severity();
			}
		}
		if (Objects.equals(maxSeverity, AlertSeverity.INFO)) {
			return ExecutionResult.createOkResponse(ContainerStatus.ALL_OKAY);
		} else if (Objects.equals(maxSeverity, AlertSeverity.WARN)) {
			return ExecutionResult.createOkResponse(ContainerStatus.WARNING);
		} else if (Objects.equals(maxSeverity, AlertSeverity.ERROR)) {
			return ExecutionResult.createOkResponse(ContainerStatus.ERROR);
		} else if (Objects.equals(maxSeverity, AlertSeverity.CRITICAL)) {
			return ExecutionResult.createOkResponse(ContainerStatus.CRITICAL);
		} else {
			// Any severity not covered above gives an error result, which the caller shows as a
			// failure text or as 9999.
			return ExecutionResult.createErrorResponse(new Exception("Unknown error when determining container status."));
		}
	}
}
