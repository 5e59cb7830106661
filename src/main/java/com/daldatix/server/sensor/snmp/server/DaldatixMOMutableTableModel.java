package com.daldatix.server.sensor.snmp.server;

import com.daldatix.server.sensor.snmp.exception.InvalidOIDException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.agent.mo.DefaultMOMutableTableModel;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * Custom implementation of the MOTableModel to provide customized implementation of some of the methods of
 * DefaultMOMutableTableModel.
 *
 *
 */
public class DaldatixMOMutableTableModel extends DefaultMOMutableTableModel {

	private static final Logger logger = LoggerFactory.getLogger(DaldatixMOMutableTableModel.class);

	private OID m_tableOid;

	/**
	 * Constructor to create an object of this table model.
	 *
	 * @param tableOid : OID of the mib table as defined in DaldatixMibConstants.
	 */
	DaldatixMOMutableTableModel(OID tableOid) {

		// The table OID identifies this table in every DaldatixServer call made by this model.
		m_tableOid = tableOid;
	}

	/**
	 * Customized definition of createRow to create a row in the table model using data from the external
	 * persistence and use snmp's persistence for storing the same.
	 * 
	 * @param index : OID index to uniquely identify the row on this table model.
	 * @param values : Skeleton of values which suggests the data to be populated in the row.
	 * @throws UnsupportedOperationException
	 *             If no row factory is set.
	 *             
	 * @return MOTableRow representing the newly created row, can returns null if creation fails
     */
    @Override
    public MOTableRow createRow(OID index, Variable[] values) throws UnsupportedOperationException {

        // Without a row factory no row is built, even if the server would have accepted the data.
        if (rowFactory != null) {
            // The server store is written first; the local row is created only if it accepts the
            // data.
            boolean result = DaldatixServer.getInstance().setTableDataToServer(m_tableOid, values);
            if (result) {
                return super.createRow(index, values);
            } else {
                // Returning null signals the failure; the server was not changed.
                return null;
            }
        }
        throw new UnsupportedOperationException("No row factory");
    }

	/**
	 * Customized implementation of the removeRow method to remove row data from the external persistence as well.
	 * 
	 * @param index
	 *            OID index representing the row being removed.
	 * @return : Null in case the data do not exist in the table, else the content of row being removed.
	 */
	@Override
	public MOTableRow removeRow(OID index) {

		// The server side is freed first; the local row is kept if that fails, so both stay in
		// step.
		boolean result = true;
		try {
			result = DaldatixServer.getInstance().freeTableDataFromServer(m_tableOid, index);
		} catch (InvalidOIDException ex) {
			// An invalid index is logged and treated as a failed removal, so null is returned and
			// the local row stays.
			result = false;
			logger.error("Error", ex);
		}
		if (result) {
			return super.removeRow(index);
		}
		return null;
	}
}
