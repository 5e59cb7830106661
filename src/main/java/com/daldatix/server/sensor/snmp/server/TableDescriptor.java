/*
 * A table whose rows can be built from server data and whose row activations are checked through
 * rowStatusChanged. createRowFromServer works only when the model is a DefaultMOMutableTableModel
 * whose row factory is a TableRowFactory; any other model or factory makes a cast throw
 * ClassCastException.
 */
package com.daldatix.server.sensor.snmp.server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.agent.mo.DefaultMOMutableTableModel;
import org.snmp4j.agent.mo.DefaultMOTable;
import org.snmp4j.agent.mo.MOColumn;
import org.snmp4j.agent.mo.MOTableIndex;
import org.snmp4j.agent.mo.MOTableModel;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.agent.mo.MOTableRowFactory;
import org.snmp4j.agent.mo.snmp.RowStatusEvent;
import org.snmp4j.agent.mo.snmp.RowStatusListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * SNMP Table wrapper, extends DefaultMOTable
 */
public class TableDescriptor extends DefaultMOTable implements RowStatusListener {
    private static final Logger logger = LoggerFactory.getLogger(TableDescriptor.class);

    public TableDescriptor(OID oid, MOTableIndex indexDef, MOColumn[] columns, MOTableModel model) {
        super(oid, indexDef, columns, model);
        logger.debug("inside DaldatixTableDescriptor");
    }

    public MOTableRow createRowFromServer(OID index, Variable[] values) {
        MOTableModel model = getModel();
        ((DefaultMOMutableTableModel) model).getRowFactory();
        MOTableRowFactory rowFactory = ((DefaultMOMutableTableModel) model).getRowFactory();
        // A model without a row factory is reported as UnsupportedOperationException.
        if (((DefaultMOMutableTableModel) model).getRowFactory() == null) {
            throw new UnsupportedOperationException("No row factory");
        } else {
            return ((TableRowFactory) rowFactory).createRowFromServer(index, values);
        }
    }

    @Override
    public MOTableRow createRow(OID index, Variable[] initialValues) {
        return super.createRow(index, initialValues);
    }

    @Override
    public void rowStatusChanged(RowStatusEvent event) {
        logger.debug("inside rowStatusChanged");
        // Only deniable events can be refused. Activating a row whose first column is null is
        // refused with inconsistentValue. The row must be a TableRow, or the cast fails.
        if (event.isDeniable()) {
            if (event.isRowActivated()) {
                TableRow row = (TableRow) event.getRow();
                Variable indVar = row.getValue(0);
                if (indVar == null) {
                    event.setDenyReason(SnmpConstants.SNMP_ERROR_INCONSISTENT_VALUE);
                }
            }
        } else {
            // Events that cannot be denied are only logged.
            if (event.isRowActivated()) {
                logger.debug("row is activated");
            } else if (event.isRowDeactivated()) {
                logger.debug("row is deactivated");
            }
        }
    }
}
