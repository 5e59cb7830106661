package com.daldatix.server.sensor.snmp.server;

import org.snmp4j.smi.OID;

/**
 * Contains common and generic constants used across the implementation of
 * daldatixDatabase.
 * 
 * 
 */
public class DaldatixMibConstants {

	/**
	 * daldatix MIB oid specific constants, this section contains constants
	 * specific to the daldatix MIB only, any new oid should be reflected here as
	 * well.
	 */

	/** daldatix board Oid:
	 *   1.3.6.1.4.1.34854 **/
	public static final OID oidDaldatixEnterprise = new OID(new int[]{1,3,6,1,4,1,34854});

	/** daldatix mib systemIp Oid:
	 * 	1.3.6.1.4.1.34854.3.1.1.1.0 **/
	public static final OID oidDaldatixSystemIp = new OID(new int[] {1, 3, 6, 1, 4,
			1, 34854, 3, 1, 1, 1, 0 });

	/** daldatix mib systemName Oid:
	 *  1.3.6.1.4.1.34854.3.1.1.2.0 **/
	public static final OID oidDaldatixSystemName = new OID(new int[] { 1, 3, 6,
			1, 4, 1, 34854, 3, 1, 1, 2, 0 });

	/** daldatix mib systemUpTime Oid:
	 *  1.3.6.1.4.1.34854.3.1.1.3.0 **/
	public static final OID oidDaldatixSystemUpTime = new OID(new int[] { 1, 3, 6,
			1, 4, 1, 34854, 3, 1, 1, 3, 0 });

	/**
	 * daldatix device table specific constants that must match the MIB definitions.
	 */

	/** daldatix mib deviceTable Oid:
	 *  1.3.6.1.4.1.34854.3.1.1.4 **/
	public static final OID oidDaldatixDeviceTable = new OID(new int[] { 1, 3, 6,
			1, 4, 1, 34854, 3, 1, 1, 4 });

	/** daldatix mib deviceTable entry Oid:
	 * 	1.3.6.1.4.1.34854.3.1.1.4.1 **/
	public static final OID oidDaldatixDeviceTableEntry = new OID(new int[] { 1, 3,
			6, 1, 4, 1, 34854, 3, 1, 1, 4, 1 });

	/** daldatix mib deviceTable entry index Oid:
	 * 	1.3.6.1.4.1.34854.3.1.1.4.1.1 **/
	public static final OID oidDaldatixDeviceTableEntryIndex = new OID(new int[] {
			1, 3, 6, 1, 4, 1, 34854, 3, 1, 1, 4, 1, 1 });

	/** daldatix mib total number of columns in deviceTable**/
	public static final int DEVICE_TABLE_COLS = 5;

    /**
     * daldatix mib deviceTable entry columns Oids:
     *
     */

	/** daldatix mib deviceTable entry: deviceName column Oid:
	 * 	1.3.6.1.4.1.34854.3.1.1.4.1.2 **/
	public static final OID oidDaldatixDeviceName = new OID(new int[] { 1, 3, 6, 1,
			4, 1, 34854, 3, 1, 1, 4, 1, 2 });

	/** daldatix mib deviceTable entry: deviceIp column Oid:
 	1.3.6.1.4.1.34854.3.1.1.4.1.3 **/
	public static final OID oidDaldatixDeviceIp = new OID(new int[] { 1, 3, 6, 1,
			4, 1, 34854, 3, 1, 1, 4, 1, 3 });

	/** daldatix mib deviceTable entry: deviceStatus column Oid:
 	1.3.6.1.4.1.34854.3.1.1.4.1.4 **/
	public static final OID oidDaldatixDeviceStatus = new OID(new int[] { 1, 3, 6,
			1, 4, 1, 34854, 3, 1, 1, 4, 1, 4 });

	/** daldatix mib deviceTable entry: deviceStatusId column Oid:
 	1.3.6.1.4.1.34854.3.1.1.4.1.5 **/
	public static final OID oidDaldatixDeviceStatusId = new OID(new int[] { 1, 3,
			6, 1, 4, 1, 34854, 3, 1, 1, 4, 1, 5 });

	/** daldatix mib deviceTable entry: deviceRowStatus column Oid:
 	1.3.6.1.4.1.34854.3.1.1.4.1.6 **/
	public static final OID oidDaldatixDeviceRowStatus = new OID(new int[] { 1, 3,
			6, 1, 4, 1, 34854, 3, 1, 1, 4, 1, 6 });

	/**
	 * daldatix mib deviceTable entry column ID constants.
	 */
	public static final int colDaldatixDeviceName = 2;
	/**
	 * Column IDs are the last sub-identifier of each column OID, so deviceName at .4.1.2 is column
	 * 2.
	 */
	public static final int colDaldatixDeviceIp = 3;
	public static final int colDaldatixDeviceStatus = 4;
	public static final int colDaldatixDeviceStatusId = 5;
	public static final int colDaldatixDeviceRowStatus = 6;

	/**
	 * daldatix mib deviceTable entry column index.
	 */
	public static final int idxDaldatixDeviceName = 0;
	/**
	 * Zero-based array positions, always one less than the column ID less one: deviceName is
	 * column 2 and index 0.
	 */
	public static final int idxDaldatixDeviceIp = 1;
	public static final int idxDaldatixDeviceStatus = 2;
	public static final int idxDaldatixDeviceStatusId = 3;
	/**
	 * Index 4 is the last of DEVICE_TABLE_COLS (5) value slots.
	 */
	public static final int idxDaldatixDeviceRowStatus = 4;

	/**
	 * daldatix mib alertTable Oids:
	 */

	/** daldatix mib alertTable Oid:
	 * 	1.3.6.1.4.1.34854.3.1.1.5 **/
	public static final OID oidDaldatixAlertTable = new OID(new int[] { 1, 3, 6, 1,
			4, 1, 34854, 3, 1, 1, 5 });

	/** daldatix mib alertTable entry: Oid:
	 * 	1.3.6.1.4.1.34854.3.1.1.5.1 **/
	public static final OID oidDaldatixAlertTableEntry = new OID(new int[] { 1, 3,
			6, 1, 4, 1, 34854, 3, 1, 1, 5, 1 });

	/** daldatix mib alertTable entry index: Oid:
	 * 	1.3.6.1.4.1.34854.3.1.1.5.1.1
	 */
	public static final OID oidDaldatixAlertTableEntryIndex = new OID(new int[] {
			1, 3, 6, 1, 4, 1, 34854, 3, 1, 1, 5, 1, 1 });

	/** daldatix mib alertTable: alertHeadLine column Oid:
 	1.3.6.1.4.1.34854.3.1.1.5.1.2 **/
	public static final OID oidDaldatixAlertHeadLine = new OID(new int[] { 1, 3, 6,
			1, 4, 1, 34854, 3, 1, 1, 5, 1, 2 });

	/** daldatix mib alertTable: alertDescription column Oid:
 	1.3.6.1.4.1.34854.3.1.1.5.1.3 **/
	public static final OID oidDaldatixAlertDescription = new OID(new int[] { 1,
			3, 6, 1, 4, 1, 34854, 3, 1, 1, 5, 1, 3 });

	/** daldatix mib alertTable: alertDeviceRelatedToAlert column Oid:
 	1.3.6.1.4.1.34854.3.1.1.5.1.4 **/
	public static final OID oidDaldatixAlertDeviceRelatedToAlert = new OID(
			new int[] { 1, 3, 6, 1, 4, 1, 34854, 3, 1, 1, 5, 1, 4 });

	/** daldatix mib alertTable: alertAutoRemidiate column Oid:
 	1.3.6.1.4.1.34854.3.1.1.5.1.5 **/
	public static final OID oidDaldatixAlertAutoRemidiate = new OID(new int[] { 1,
			3, 6, 1, 4, 1, 34854, 3, 1, 1, 5, 1, 5 });

	/** daldatix mib alertTable: alertRowStatus column Oid:
 	1.3.6.1.4.1.34854.3.1.1.5.1.6 **/
	public static final OID oidDaldatixAlertRowStatus = new OID(new int[] { 1, 3,
			6, 1, 4, 1, 34854, 3, 1, 1, 5, 1, 6 });

	/** daldatix mib alertTable: alertSeverity column Oid:
 	1.3.6.1.4.1.34854.3.1.1.5.1.7 **/
	public static final OID oidDaldatixAlertSeverity = new OID(new int[] { 1, 3,
			6, 1, 4, 1, 34854, 3, 1, 1, 5, 1, 7 });

	/** daldatix mib alertTable: alertCategory column Oid:
 	1.3.6.1.4.1.34854.3.1.1.5.1.8 **/
	public static final OID oidDaldatixAlertCategory = new OID(new int[] { 1, 3,
			6, 1, 4, 1, 34854, 3, 1, 1, 5, 1, 8 });

	/** daldatix mib alertTable: alertBaseIdentifier column Oid:
 	1.3.6.1.4.1.34854.3.1.1.5.1.9 **/
	public static final OID oidDaldatixAlertBaseIdentifier = new OID(new int[] {
			1, 3, 6, 1, 4, 1, 34854, 3, 1, 1, 5, 1, 9 });

	/** daldatix mib alertTable: alertStatus column Oid:
 	1.3.6.1.4.1.34854.3.1.1.5.1.10 **/
	public static final OID oidDaldatixAlertStatus = new OID(new int[] { 1, 3, 6,
			1, 4, 1, 34854, 3, 1, 1, 5, 1, 10 });

	/** daldatix mib alertTable: alertURL column Oid:
 	1.3.6.1.4.1.34854.3.1.1.5.1.11 **/
	public static final OID oidDaldatixAlertURL = new OID(new int[] { 1, 3, 6, 1,
			4, 1, 34854, 3, 1, 1, 5, 1, 11 });

	/** daldatix mib alertTable: alertAffectedObject column Oid:
 	1.3.6.1.4.1.34854.3.1.1.5.1.12 **/
	public static final OID oidDaldatixAffectedObject = new OID(new int[] { 1, 3,
			6, 1, 4, 1, 34854, 3, 1, 1, 5, 1, 12 });

	/**
	 * daldatix alert table total number of columns.
	 */
	public static final int ALERT_TABLE_COLS = 5;

	/**
	 * daldatix alertTable column IDs.
	 */
	public static final int colDaldatixAlertHeadLine = 2;
	/**
	 * Column IDs equal the last sub-identifier of each alertTable column OID.
	 */
	public static final int colDaldatixAlertDescription = 3;
	public static final int colDaldatixAlertDeviceRelatedToAlert = 4;
	public static final int colDaldatixAlertAutoRemidiate = 5;
	/**
	 * Only columns 2 to 6 get ID constants; columns 7 to 12 above have OIDs only.
	 */
	public static final int colDaldatixAlertRowStatus = 6;

	/**
	 * daldatix alertTable columns index.
	 */
	public static final int  idxDaldatixAlertHeadLine = 0;
	/**
	 * Zero-based slots, each two less than the column ID; ALERT_TABLE_COLS (5) covers only these
	 * five.
	 */
	public static final int  idxDaldatixAlertDescription = 1;
	public static final int  idxDaldatixAlertDeviceRelatedToAlert = 2;
	public static final int  idxDaldatixAlertAutoRemidiate = 3;
	public static final int  idxDaldatixAlertRowStatus = 4;

	/**
	 * daldatix mibs row status defines the row states for a mib row.
	 */
	public static final class DaldatixRowStatusEnum {
	    /**
	     * These values follow the SNMPv2 RowStatus textual convention and must not be renumbered.
	     */
	    public static final int active = 1;
	    public static final int notInService = 2;
	    public static final int notReady = 3;
	    public static final int createAndGo = 4;
	    public static final int createAndWait = 5;
	    public static final int destroy = 6;
	}

	/**
	 * daldatix mib enterprise trap Oids:
	 */
	/** daldatix mib newAlertTrap Oid:
     	1.3.6.1.4.1.34854.3.1.5.1 **/
	public static final OID oidDaldatixNewAlertTrap = new OID(new int[] { 1, 3, 6,
			1, 4, 1, 34854, 3, 1, 5, 1 });

	/** daldatix mib alertStatusUpdateTrap Oid:
     	1.3.6.1.4.1.34854.3.1.5.2**/
	public static final OID oidDaldatixAlertStatusUpdateTrap = new OID(new int[] {
			1, 3, 6, 1, 4, 1, 34854, 3, 1, 5, 2 });

	/**
	 * daldatix mib enterprise trap version constants.
     *
	 */
	/** daldatix mib trap versions **/
	public static final int SNMP_TRAP_V1 = 1;
	/**
	 * Version selectors for trap sending; compared as plain ints, so keep the values distinct.
	 */
	public static final int SNMP_TRAP_V2 = 2;
	public static final int SNMP_TRAP_V3 = 3;
}
