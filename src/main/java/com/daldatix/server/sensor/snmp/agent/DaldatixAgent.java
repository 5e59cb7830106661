/*
 * Configures an SNMP4J BaseAgent, which calls the protected hooks below while it sets itself up.
 * The constructor joins each IP with the port to form listen addresses, builds the system
 * description and enterprise OID, and makes SNMP4J run its threads as work on the given work
 * manager. registerSnmpMIBs creates the DaldatixMib before the base registration reaches
 * registerManagedObjects. The hooks for notification targets, VACM views, USM users and
 * communities copy descriptor arrays from the DaldatixServer singleton into the matching SNMP
 * tables. The engine ID is a static field, so it is shared by all instances.
 */
package com.daldatix.server.sensor.snmp.agent;

import com.daldatix.server.sensor.snmp.mib.DaldatixMib;
import com.daldatix.server.sensor.snmp.server.CommunityDescriptor;
import com.daldatix.server.sensor.snmp.server.DaldatixMibConstants;
import com.daldatix.server.sensor.snmp.server.DaldatixServer;
import com.daldatix.server.sensor.snmp.server.DaldatixTrapTargetAndNotificationDescriptor;
import com.daldatix.server.sensor.snmp.server.UsmUserDescriptor;
import com.daldatix.server.sensor.snmp.server.VacmGroupDescriptor;
import com.daldatix.server.sensor.snmp.server.VacmViewTreeFamilyDescriptor;
import com.daldatix.server.work.WorkManager;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.SNMP4JSettings;
import org.snmp4j.TransportMapping;
import org.snmp4j.agent.BaseAgent;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.mo.snmp.SnmpCommunityMIB;
import org.snmp4j.agent.mo.snmp.SnmpNotificationMIB;
import org.snmp4j.agent.mo.snmp.SnmpTargetMIB;
import org.snmp4j.agent.mo.snmp.VacmMIB;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.transport.TransportMappings;

/**
 * SNMP4J agent that listens on the given addresses and builds its targets, views, users and
 * communities from DaldatixServer descriptors.
 */
public class DaldatixAgent extends BaseAgent {

    private static final Logger logger = LoggerFactory.getLogger(DaldatixAgent.class);

    /**
     * Listen addresses in 'ip/port' form, one per IP given to the constructor and in the same
     * order; initTransportMappings parses each of them.
     */
    protected String[] addresses;


    /**
     * The port exactly as passed in, kept apart from the combined addresses.
     */
    protected String port = null;

    /**
     * Created in registerSnmpMIBs and read only by registerManagedObjects.
     */
    private DaldatixMib daldatixMIB;

    /**
     * The constructor hands the current value to its CommandProcessor, so a call to
     * setLocalEngineId changes only agents built after it.
     */
    private static OctetString localEngineId = new OctetString(MPv3.createLocalEngineID());


    // Constructors
    public DaldatixAgent(File bcFile, File cFile, String[] agentIps, String agentPort, WorkManager workManager)
    {
        super(bcFile, cFile, new CommandProcessor(
                localEngineId));
        addresses = new String[agentIps.length];
        for(int i = 0; i < agentIps.length; i++)
        {
            addresses[i] = agentIps[i] + "/" + agentPort;
        }
        port = agentPort;
        // os.name falls back to an empty string; os.arch and os.version have no fallback, so a
        // missing property shows up as the text 'null'.
        sysDescr = new OctetString("daldatix Agent - " +
                System.getProperty("os.name", "") +
                " - " + System.getProperty("os.arch") +
                " - " + System.getProperty("os.version"));
        // Reports the enterprise OID from DaldatixMibConstants as the agent's system OID.
        sysOID = new OID(DaldatixMibConstants.oidDaldatixEnterprise);

        // Run SNMP4J threads as work scheduled on the given work manager
        SNMP4JSettings.setThreadFactory(new JavaEeThreadFactory(workManager));
    }



    public static void setLocalEngineId(OctetString eid) {
        localEngineId = eid;
    }

    public static OctetString getLocalEngineId() {
        return localEngineId;
    }


    @Override
    protected void registerManagedObjects() {
        try {
            // Registers into the default context, given as null. A duplicate registration is only
            // printed to standard error and is not rethrown, so initialization goes on.
            daldatixMIB.registerMOs(server, null);
        } catch (DuplicateRegistrationException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Overridden only to call the base version; the public declaration lets callers such as
     * AgentManager use it.
     */
    @Override
    public void addShutdownHook() {
        super.addShutdownHook();
    }


    @Override
    public void finishInit() {
        // Only delegates to the base class; public so that AgentManager can finish initialization
        // after loading the config.
        super.finishInit();
    }

    @Override
    public void sendColdStartNotification() {
        // Only delegates to the base class; AgentManager calls it once the agent is running.
        super.sendColdStartNotification();
    }

    @Override
    protected void addNotificationTargets(SnmpTargetMIB targetMIB, SnmpNotificationMIB notificationMIB) {
        // Registers SNMP4J's default transport domains before any target address refers to them.
        targetMIB.addDefaultTDomains();
        DaldatixTrapTargetAndNotificationDescriptor targetAndNotiEntries[] = DaldatixServer.getInstance().getTrapTargetAndNotificationDescriptors();
        // Holds the last notification name that was added. An entry is skipped only when its name
        // equals the one just before it, so duplicates are dropped only when the descriptors list
        // them next to each other.
        OctetString prevEntry = new OctetString();
        // Each descriptor yields one target address and one parameter set, which are linked by the
        // name that getParams returns.
        for( DaldatixTrapTargetAndNotificationDescriptor targetAndNotiEntry : targetAndNotiEntries )
        {

            // Adding target addresses
            targetMIB.addTargetAddress(
                    targetAndNotiEntry.getTargetName(),
                    targetAndNotiEntry.getTransportDomain(),
                    targetAndNotiEntry.getTargetAddress(),
                    targetAndNotiEntry.getTimeOut(),
                    targetAndNotiEntry.getRetries(),
                    targetAndNotiEntry.getTagList_(),
                    targetAndNotiEntry.getParams(),
                    targetAndNotiEntry.getStorageType());

            // Adding target parameters
            targetMIB.addTargetParams(
                    targetAndNotiEntry.getParams(),
                    targetAndNotiEntry.getMsgProccessModel(),
                    targetAndNotiEntry.getSecurityModel(),
                    targetAndNotiEntry.getSecurityStrings(),
                    targetAndNotiEntry.getSecurityLevel(),
                    targetAndNotiEntry.getStorageType());


            // Adding Notification entries
            if( !prevEntry.equals(targetAndNotiEntry.getNotiFicationEntryName()))
            {
                notificationMIB.addNotifyEntry(targetAndNotiEntry.getNotiFicationEntryName(),
                        targetAndNotiEntry.getTagList_(),
                        targetAndNotiEntry.getNotifyType(),
                        targetAndNotiEntry.getStorageType());
                prevEntry = targetAndNotiEntry.getNotiFicationEntryName();
            }
        }
    }




    @Override
    protected void addViews(VacmMIB vacm) {
        VacmGroupDescriptor vacmGrpDes[] = DaldatixServer.getInstance().getVacmGroupDescriptors();
        VacmGroupDescriptor.VacmAccessDescriptor vacmAccesDes[] = DaldatixServer.getInstance().getVacmAccessDescriptors();
        // Group and access descriptors are paired by index, so the access array needs at least as
        // many entries as the group array, or an ArrayIndexOutOfBoundsException is thrown.
        for(int i = 0; i < vacmGrpDes.length; i++)
        {
            vacm.addGroup(
                    vacmGrpDes[i].getSecurityModel(),
                    vacmGrpDes[i].getSecurityName(),
                    vacmGrpDes[i].getGroupName(),
                    vacmGrpDes[i].getStorageType());

            // The community string is passed as the context prefix of the access entry, which
            // matches the contexts that AgentManager adds for each community string.
            vacm.addAccess(
                    vacmGrpDes[i].getGroupName(),
                    vacmGrpDes[i].getCommunityString(),
                    vacmGrpDes[i].getSecurityModel(),
                    vacmAccesDes[i].getSecurityLevel(),
                    vacmAccesDes[i].getMatch(),
                    vacmAccesDes[i].getReadView(),
                    vacmAccesDes[i].getWriteView(),
                    vacmAccesDes[i].getNotifyView(),
                    vacmGrpDes[i].getStorageType());

        }
        VacmViewTreeFamilyDescriptor vacmViewTreeFamily[] = DaldatixServer.getInstance().getVacmViewTreeFamilyDescriptors();
        for( VacmViewTreeFamilyDescriptor aVacmViewTreeFamily : vacmViewTreeFamily)
        {
            // Descriptors without a view name are skipped, not added.
            if( aVacmViewTreeFamily.getViewName() != null) {
                vacm.addViewTreeFamily(
                        aVacmViewTreeFamily.getViewName(),
                        aVacmViewTreeFamily.getSubTree(),
                        aVacmViewTreeFamily.getMask(),
                        aVacmViewTreeFamily.getType(),
                        aVacmViewTreeFamily.getStorageType());
            }
        }
    }


    @Override
    protected void addUsmUser(USM usm) {
        UsmUserDescriptor usmUsers[] = DaldatixServer.getInstance().getUsmUserDescriptors();
        for( UsmUserDescriptor usmUser : usmUsers) {
            // Binds each user to the USM's own local engine ID; the descriptor itself is passed as
            // the USM user.
            usm.addUser(usmUser.getSecurityName(), usm.getLocalEngineID(), usmUser);
        }
    }


    @Override
    protected void initTransportMappings() throws IOException
    {
        transportMappings = new TransportMapping[addresses.length];
        logger.info("Initializing transport mappings (listening ports)");
        for(int i = 0; i < addresses.length; i++)
        {
            logger.info("Hooking on address "  + addresses[i]);
            // Parses the 'ip/port' text; with no transport prefix, GenericAddress uses its default
            // transport, UDP.
            Address addr = GenericAddress.parse(addresses[i]);
            TransportMapping tm = TransportMappings.getInstance().createTransportMapping(addr);
            transportMappings[i] = tm;
        }
        logger.info("Done initializing transport mappings (listening ports)");
    }

    @Override
    protected void unregisterManagedObjects() {
        // Nothing to unregister.
    }

    @Override
    protected void addCommunities(SnmpCommunityMIB communityMIB) {
        CommunityDescriptor communities[] = DaldatixServer.getInstance().getCommunityDescriptors();
        for(int i = 0; i < communities.length; i++) {
            // Row index is 'daldatix' followed by the position as an implied-length sub-index, so
            // the third descriptor gets 'daldatix2'; the row values come from the descriptor's
            // varbind array.
            SnmpCommunityMIB.SnmpCommunityEntryRow row = (SnmpCommunityMIB.SnmpCommunityEntryRow)
                    communityMIB.getSnmpCommunityEntry().createRow(
                            new OctetString("daldatix" + i).toSubIndex(true), communities[i].getCommunityVarbind());
            communityMIB.getSnmpCommunityEntry().addRow(row);
        }
    }


    @Override
    protected void registerSnmpMIBs() {
        logger.info("Registering daldatixMib");
        // Must run before super.registerSnmpMIBs, which leads to registerManagedObjects, and that
        // method uses daldatixMIB.
        daldatixMIB = new DaldatixMib();

        super.registerSnmpMIBs();
    }






}
