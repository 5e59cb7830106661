package com.daldatix.server.sensor.snmp.server;

import org.slf4j.Logger;
import org.snmp4j.PDU;
import org.slf4j.LoggerFactory;
import org.snmp4j.agent.MOAccess;
import org.snmp4j.agent.mo.MOMutableColumn;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.agent.request.SubRequest;
import org.snmp4j.smi.Variable;

/*
 * This class extends MOMutableColumn. External definition is used so that we have ensured that changes committed to
 * the external persistence also happens at the internal persistence of the snmp4j base mib implementation.
 */
public class ColumnDescriptor extends MOMutableColumn {

    private static final Logger logger = LoggerFactory.getLogger(ColumnDescriptor.class);

    /**
     * Constructor to create an object of this class with only columnID and syntax.
     *
     * @param columnID : ID of the column
     * @param syntax : Syntax of the column as defined in MIB structure.
     */
    public ColumnDescriptor(int columnID, int syntax) {

        super(columnID, syntax);
    }

    /**
     * Constructor to make an object of this class with columnID, syntax and access.
     *
     * @param columnID : ID of the column
     * @param syntax : Syntax of the column as defined in MIB structure.
     * @param access : Access criteria for the column.
     */
    public ColumnDescriptor(int columnID, int syntax, MOAccess access) {

        super(columnID, syntax, access);
    }

    /**
     * Constructor to make an object of this class.
     *
     * @param columnID : ID of the column
     * @param syntax : Syntax of the column as defined in MIB structure.
     * @param access : Access criteria for the column.
     * @param defaultValue : Default value to be used for the column.
     */
    public ColumnDescriptor(int columnID, int syntax, MOAccess access, Variable defaultValue) {

        super(columnID, syntax, access, defaultValue);
    }

    /**
     * Overridden method to execute on the command.
     *
     * @param subRequest : SubRequest to be operated upon.
     * @param row : Table row to be operated with.
     * @param changeSet : Skeleton suggesting the changes that will be carried out on the row.
     * @param column : Column to be processed for operation.
     */
    @Override
    public void commit(SubRequest subRequest, MOTableRow row, MOTableRow changeSet, int column) {

        // The server callback and the row update both require a TableRow; other row types are only
        // logged and nothing is committed.
        if (row instanceof TableRow) {
            // Without cloning from the subRequest, you cannot do anything with
            // any request varbind except making a copy of that.
            boolean commitStatus = DaldatixServer.getInstance().setColumnDataToServer(this, row,
                    (Variable) subRequest.getVariableBinding().getVariable().clone());
            // The local row is updated only when the server reports success.
            if (commitStatus) {
                super.commit(subRequest, row, changeSet, column);
            } else {
                subRequest.getStatus().setErrorStatus(PDU.commitFailed);
            }
        } else {
            logger.error("ColumnDescriptor supports only TableRow.");
        }
    }

    /**
     * Returns value associated with the column.
     *
     * @param row : Table row containing the column if defined in this row.
     * @param column : ID of the column whose value is required.
     *
     * @return Value object representing value of the column.
     */
    @Override
    public Variable getValue(MOTableRow row, int column, SubRequest subRequest) {

        // Each read fetches fresh data from the server, so the row always reflects the backing
        // store.
        Variable value = DaldatixServer.getInstance().getColumnData(this, row);
        //Update the value into the row
        ((TableRow) row).setValue(column, value);
        if (logger.isDebugEnabled()) {
            logger.debug("Returning value [" + value + "]");
        }
        // Returns through the parent so the value just stored in the row is what the caller sees.
        return super.getValue(row, column, subRequest);
    }
}
