/*
 * Bridges an SNMP agent scalar to DaldatixServer. Agent writes are forwarded to the server, agent
 * GETs and walks load the server's current value first, and changes made on the server side come
 * in through setDataFromServer.
 */
package com.daldatix.server.sensor.snmp.server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.agent.MOAccess;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.agent.request.SubRequest;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * A scalar whose reads and writes go through DaldatixServer rather than only the local value.
 */
public class ScalarDescriptor extends MOScalar {
    private Variable m_value;
    private static final Logger logger = LoggerFactory.getLogger(ScalarDescriptor.class);

    /**
     * Without a value argument, the scalar starts with an empty OID as its value and m_value stays
     * null.
     */
    public ScalarDescriptor(OID oid, MOAccess access) {
        super(oid, access, new OID());
    }

    public ScalarDescriptor(OID oid, MOAccess access, Variable value) {
        super(oid, access, value);
        m_value = value;
    }

    /**
     * m_value is updated before the server is asked. If the server rejects the value,
     * COMMIT_FAILED is returned and the superclass value is left unchanged.
     */
    @Override
    public int setValue(Variable value) {
        m_value = value;
        if (DaldatixServer.getInstance().setScalarDataToServer(this, value)) {
            return super.setValue(value);
        } else {
            return SnmpConstants.SNMP_ERROR_COMMIT_FAILED;
        }
    }

    /**
     * Applies a value pushed by the server without calling setScalarDataToServer, so the value is
     * not sent back.
     */
    public int setDataFromServer(Variable value) {
        m_value = value;
        return super.setValue(value);
    }

    @Override
    public void get(SubRequest sreq) {
        m_value = DaldatixServer.getInstance().getScalarData(this);
        super.setValue(m_value);
        if (logger.isDebugEnabled())
            logger.debug("Returning value [" + m_value + "]");
        super.get(sreq);
    }

    /**
     * A GETNEXT (walk) reads the current value from the server too.
     */
    @Override
    public boolean next(SubRequest sreq) {
        super.setValue(DaldatixServer.getInstance().getScalarData(this));
        return super.next(sreq);
    }


}
