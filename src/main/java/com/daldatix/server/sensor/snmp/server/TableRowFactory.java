package com.daldatix.server.sensor.snmp.server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.agent.mo.DefaultMOMutableRow2PC;
import org.snmp4j.agent.mo.DefaultMOMutableRow2PCFactory;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * Row factory bound to one table OID; every row it creates is a TableRow for that table. Methods
 * are synchronized on the factory, so row creation and freeing never interleave.
 */
public class TableRowFactory extends DefaultMOMutableRow2PCFactory {

	private static final Logger logger = LoggerFactory.getLogger(TableRowFactory.class);
	
	private OID tableOid;
	
	public TableRowFactory(OID tOid) {
		this.tableOid = tOid;
	}
	
	/*
	 * Creates a row with the specified data, setting each cell via setValueFromServer.
	 */
	public synchronized MOTableRow createRowFromServer(OID idx, Variable[] vData) throws UnsupportedOperationException {
		TableRow tblRow = new TableRow(tableOid, idx, vData);
		for (int col=0; col<vData.length; col++) {
			// Cells go through setValueFromServer rather than setValue, which is what
			// distinguishes this path from createRow.
			tblRow.setValueFromServer(col, vData[col]);
		}
		return tblRow;
	}

	/*
	 * Creates a row with the specified data, setting each cell via setValue.
	 */
	@Override
	public synchronized DefaultMOMutableRow2PC createRow(OID idx, Variable[] vData) throws UnsupportedOperationException {
		TableRow tblRow = new TableRow(tableOid, idx, vData);
		for (int col=0; col<vData.length; col++) {
			// A null or empty vData array creates a row with no cells set; null would fail at the
			// length check.
			tblRow.setValue(col, vData[col]);
		}
		return tblRow;
	}

	/*
	 * Called when a row is freed; only logs.
	 */
	@Override
	public synchronized void freeRow(DefaultMOMutableRow2PC row) {
		// No cleanup happens here, so a freed row's cell values are left as they were.
		logger.debug("DaldatixTableRowFactory : free row called");
	}

}
