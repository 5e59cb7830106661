/*
 * A mutable table row that also keeps its table's OID; setValueFromServer writes one column
 * directly through the superclass setValue.
 */
package com.daldatix.server.sensor.snmp.server;

import org.snmp4j.agent.mo.DefaultMOMutableRow2PC;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class TableRow extends DefaultMOMutableRow2PC {
    private OID tableOid;

    public TableRow(OID tOid, OID index, Variable[] values) {
        super(index, values);
        tableOid = tOid;
    }

    public void setValueFromServer(int column, Variable value) {
        super.setValue(column, value);
    }

    public OID getTableOID() {
        return tableOid;
    }
}
