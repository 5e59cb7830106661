package com.daldatix.server.sensor.snmp.mib;

import com.daldatix.server.sensor.snmp.server.DaldatixServer;
import com.daldatix.server.sensor.snmp.server.ScalarDescriptor;
import com.daldatix.server.sensor.snmp.server.TableDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.agent.MOServer;
import org.snmp4j.smi.OctetString;

/**
 * This class defines the Daldatix specific MIBs. It is a container for scalars
 * and table objects and wraps them to MOGroup object so that they can be easily
 * registered in the daldatix agent.
 *
 *
 */
public class DaldatixMib implements MOGroup {

    private static final Logger logger = LoggerFactory.getLogger(DaldatixMib.class);

    private ScalarDescriptor[] scalars = null;      ///< Store scalar objects.
    private TableDescriptor[] tables = null;        ///< Store table objects.

    /**
     * Constructor to create daldatix mib object. In constructor itself flat
     * structures for scalars and column descriptors are created so that they
     * can be accesses for getter requests and not recreated for each request
     * again.
     */
    public DaldatixMib() {

        // Descriptors are fetched once here, so anything added to DaldatixServer later is not
        // registered by this object.
        logger.info("DaldatixMib constructor called.");
        // Both calls need DaldatixServer to be initialised first, or the arrays come back empty or
        // null.
        createDaldatixScalars();
        createDaldatixTableEntry();
    }

    /**
     * Creates scalar objects for all scalars defined in the daldatixMib.
     */
    private void createDaldatixScalars() {

        // Fetch all defined scalars from daldatix server.
        scalars = DaldatixServer.getInstance().getScalarDescriptors();
    }

    /**
     * Creates table objects for all the tables defined in the daldatixMib.
     */
    private void createDaldatixTableEntry() {

        // Make call to get different table descriptors
        tables = DaldatixServer.getInstance().getTableDescriptors();
    }

    /**
     * Registers the defined daldatixMib in the context of SNMP core. It register
     * all the scalars and all the columns in the defined daldatixMib.
     *
     * @param server
     *            SNMP server which needs to be registered.
     * @param context
     *            Context under which all the scalars and tables should be
     *            registered.
     *
     * @throw DuplicateRegistrationException
     *        If a table or scalar in daldatixMib is registered multiple times
     *        with SnmpRequestDispatcher, the getScope() of it will not be unique.
     */
    @Override
    public void registerMOs(MOServer server, OctetString context) throws DuplicateRegistrationException {

        logger.info("Registering daldatixMib");
        // A null array from DaldatixServer would throw NullPointerException here; an empty array
        // registers nothing.
        for (ScalarDescriptor scalar : scalars) {
            // If this throws DuplicateRegistrationException, entries registered before it stay
            // registered.
            server.register(scalar, context);
        }
        for (TableDescriptor table : tables) {
            server.register(table, context);
        }
    }

    /**
     * Unregisters the defined daldatixMib in the context of SNMP core.
     *
     * @param server
     *            SNMP server which needs to be unregistered.
     * @param context
     *            Context to be used to unregister the scalars from.
     */
    @Override
    public void unregisterMOs(MOServer server, OctetString context) {

        // Unregisters the same array instances that were registered, so the same context must be
        // passed.
        for (ScalarDescriptor scalar : scalars) {
            server.unregister(scalar, context);
        }
        for (TableDescriptor table : tables) {
            server.unregister(table, context);
        }
    }
}
