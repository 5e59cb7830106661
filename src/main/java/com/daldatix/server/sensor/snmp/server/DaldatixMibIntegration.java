package com.daldatix.server.sensor.snmp.server;

import com.daldatix.server.sensor.snmp.exception.DaldatixException;
import com.daldatix.server.sensor.snmp.exception.InvalidOIDException;

import java.util.Hashtable;
import java.util.List;

import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * This abstract class defines methods to be used to integrate the Daldatix MIB
 * with different back-end/native database systems for storing and retrieving
 * system/application/user level operational information.
 * 
 * 
 */
public abstract class DaldatixMibIntegration {

    /**
     * Constructor to create an object of DaldatixMibIntegration class.
     * 
     * @throws DaldatixException
     *             Thrown in case the Mib cannot be properly initialized.
     */
    public DaldatixMibIntegration() throws DaldatixException {

    }

    /**
     * Abstract method that must be implemented by the caller and is used to get
     * data associated with a given scalar.
     * 
     * @param scalar
     *            : Descriptor for a scalar in the Daldatix Mib.
     * 
     * @return Variable object containing value for the scalar.
     */
    public abstract Variable getScalarData(ScalarDescriptor scalar);

    /**
     * Abstract method that must be implemented by the caller and is used to
     * initialize a table in Daldatix Mib with all available columns and their
     * corresponding OIDs. This method must populate all the table descriptors
     * and column descriptors that are part of the Daldatix MIB.
     */
    protected abstract void addTableDescriptors();

    /**
     * Abstract method to be implemented by the caller and is used to extract
     * row information fetched from some persistence/database and create
     * appropriate TableRow object in the Daldatix MIB.
     * 
     * @param tableOid
     *            : OID of the table whose data is being processed.
     * @param column
     *            : Column of the table which corresponds to indexes of data
     *            being retrieved.
     * @param rowData
     *            : Data table containing OIDs as keys and their corresponding
     *            values in Variable object.
     */
    public abstract void addTableRowData(OID tableOid, int column, Hashtable<OID, Variable> rowData)
	    throws InvalidOIDException;

    /**
     * Abstract method that must be implemented by the caller to define
     * corresponding table descriptor for a given OID in the defined Daldatix MIB.
     * 
     * @param tableOid
     *            OID of the table whose table descriptor is required.
     * 
     * @return Table descriptor for a given OID in the Daldatix MIB.
     */
    public abstract TableDescriptor getTableDescriptor(OID tableOid) throws InvalidOIDException;

    /**
     * Abstract method that must be implemented by the caller to initialize
     * scalar data in the Daldatix MIB by setting extracting it from the defined
     * persistence and setting it up on the corresponding scalars.
     */
    protected abstract void addScalarDescriptors();

    /**
     * Abstract method that must be implemented by the caller to define
     * corresponding scalar descriptor for a given OID in the defined Daldatix
     * MIB.
     * 
     * @param scalarOid
     *            OID of the scalar whose scalar descriptor is required.
     * 
     * @return Scalar descriptor for a given OID in the Daldatix MIB.
     * 
     * @throws InvalidOIDException
     *             Thrown in case method cannot find a scalar descriptor for
     *             provided OID in Daldatix Mib
     */
    public abstract ScalarDescriptor getScalarDescriptor(OID scalarOid) throws InvalidOIDException;

    /**
     * Abstract method that must be implemented by the caller to initialize all
     * the USM users in the Daldatix MIB. Implemented code for this can fetch USM
     * users from static/dynamic and create descriptors out of them.
     */
    public abstract void addUsmUserDescriptors();

    /**
     * Abstract method that must be implemented by the caller to initialize all
     * the community strings in the Daldatix MIB. Implemented code for this can
     * fetch community strings from static/dynamic and create descriptors out
     * of them.
     */
    public abstract void addCommunityDescriptors();

    /**
     * Abstract method that must be implemented by the caller to initialize all
     * the VACM groups in the Daldatix MIB. Implemented code for this can fetch
     * VACM users from static/dynamic and create descriptors out of them.
     */
    public abstract void addVacmGroupDescriptors();

    /**
     * Abstract method that must be implemented by the caller to initialize
     * VacmViewTreeFamilyDescriptor for all the VACM views in the Daldatix MIB.
     * Implemented code for this can fetch user from static/dynamic and create
     * descriptors out of them.
     */
    public abstract void addVacmViewTreeFamilyDescriptors();

    /**
     * This method returns all community strings. Implemented class is
     * responsible for stage and fetch of community strings.
     * 
     * @return OctetString array of community strings configured in MIB.
     */
    public abstract OctetString[] getCommunityStrings();

    /**
     * This method returns new community string received. Implemented class is
     * responsible for stage at run-time and returning the newly defined
     * community strings.
     * 
     * @return Variable[] array of community strings defined at the run-time.
     */
    public abstract Variable[] defineNewCommunityString();

    /**
     * This method returns new USM users defined at run-time. Implemented class
     * is responsible for stage at run-time and returning the newly defined
     * users.
     * 
     * @return List<Variable[]> array of users defined at the run-time.
     */
    public abstract List<Variable[]> defineNewUsmUser();

    /**
     * Abstract method that must be implemented by the caller. This
     * implementation of the method is called from within the method used to set
     * scalar values in the Daldatix Mib and is responsible for setting actual
     * data on the presistent store of the caller's choice.
     * 
     * @param scalar
     *            : Descriptor for a scalar in the Daldatix Mib.
     * @param value
     *            : Value to be set for the scalar.
     * 
     * @return A Boolean value indicating whether data was validated on the
     *         persistent store successfully or not.
     */
    public abstract boolean setScalarDataToServer(ScalarDescriptor scalar, Variable value);

    /**
     * Abstract method that must be implemented by the caller. This
     * implementation of the method is called from within the method used to
     * create dynamic rows in Daldatix MIB and is responsible for creating data
     * and storing at the persistent store of the caller's choice.
     * 
     * @param tableOid
     *            : Oid value for the table under process.
     * @param values
     *            : Variable array of values that needs to be populated for the
     *            row being created.
     * 
     * @return A Boolean value indicating whether data was created on the
     *         persistent store successfully or not.
     */
    public abstract boolean setTableDataToServer(OID tableOid, Variable[] values);

    /**
     * Abstract method that must be implemented by the caller. This
     * implementation of the method is called from within the method used to free
     * dynamic rows in Daldatix MIB and is responsible for deleting table data
     * internally stored.
     * 
     * @param tableOid
     *            : Oid value for the table under process.
     * @param index
     *            : Index OID which represents the row to be freed.
     * 
     * @return A Boolean value indicating that data from the persistent store is
     *         removed or not.
     * 
     * @throws InvalidOIDException
     *             : Thrown in case index to be purged is not valid.
     */
    public abstract boolean freeTableDataFromServer(OID tableOid, OID index) throws InvalidOIDException;

    /**
     * Abstract method that must be implemented by the caller. This
     * implementation of the method is called from within the ColumnDescriptor
     * class to write data specific to a particular column being set up.
     * 
     * @param column
     *            : ColumnDescriptor of the column to which value is being set.
     * @param row
     *            : Row which represents the layout of the column.
     * @param value
     *            : Variable object which represents the data to be set up.
     * 
     * @return : True in case action is performed successfully or false.
     */
    public abstract boolean setColumnDataToServer(ColumnDescriptor column, MOTableRow row, Variable value);

    /**
     * Abstract method that must be implemented by the caller. This
     * implementation of the method is called from within the ColumnDescriptor
     * class to read the whole row from the persistent store to fetch the data
     * out for a particular column.
     * 
     * @param column
     *            : ColumnDescriptor of the column from which value is fetched.
     * @param row
     *            : Row which represents the layout of the column.
     * 
     * @return Variable object which represents the data being fetched for
     *         requested column and row.
     */
    public abstract Variable getColumnData(ColumnDescriptor column, MOTableRow row);

    /**
     * Abstract method that must be implemented by the caller to register for
     * traps to be sent out. If enterprise traps are required then trap targets
     * for them should be registered in this method as tables and notifications
     * (is applicable for SNMPv2c or higher).
     */
    public abstract void addTrapTargetAndNotificationDescriptors() throws DaldatixException;
}
