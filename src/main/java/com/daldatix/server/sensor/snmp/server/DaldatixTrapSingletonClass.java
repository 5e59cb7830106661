/*
 * Builds SNMP trap notifications for alerts and sends each one as a v2c trap to every configured
 * community target and as a v3 trap to every configured USM user. Callers take the shared instance
 * from getInstance and must call initialize before any send, because initialize registers the
 * security protocols and stores the targets. Each alert method collects OID and value pairs
 * through addToValues and hands them to sendTrapToAllVersions. The per-version senders then add
 * sysUpTime in front through generateVarBindingsArray. V1/V2 sends open a fresh UDP session each
 * time, while v3 sessions stay cached per user until the next initialize.
 */
package com.daldatix.server.sensor.snmp.server;

import com.daldatix.apidata.time.TimeUtils;
import com.daldatix.server.sensor.Manager;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity;
import com.daldatix.server.sensor.snmp.exception.DaldatixException;
import com.daldatix.server.utils.io.DebugUtils;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Usage: provide SNMP Trap mechanism
 */
public class DaldatixTrapSingletonClass {

    /**
     * Destination UDP port for every trap, of both the community and the USM kind.
     */
    private static final int snmpTrapPort = 162;
    /**
     * Used only in getSnmp, for the v3 discovery of the target's engine ID, time and boots.
     */
    private static final int snmpGetPort = 161;

    /**
     * sysUpTime.0, which generateVarBindingsArray always places as the first binding of each trap.
     */
    private static final OID SYSUPTIME_OID_0 = new OID(new int[]{1, 3, 6, 1, 2, 1, 1, 3, 0});

    /**
     * snmpTrapOID. addToValues appends the pair's position, so as the first pair it goes out as
     * this OID plus .0, holding the trap's identifying OID.
     */
    private static final OID SNMPTRAPOID = new OID(new int[]{1, 3, 6, 1, 6, 3, 1, 1, 4, 1});

    private static final Logger logger = LoggerFactory.getLogger(DaldatixTrapSingletonClass.class);

    /**
     * Set by initialize; sendTrapToAllVersions walks both arrays on every send.
     */
    private CommunityDescriptor[] m_communityStrings;
    private UsmUserDescriptor[] m_usmNames;

    /**
     * One v3 session per USM user, built lazily by getSnmp so engine discovery runs once per user;
     * initialize closes and empties it.
     */
    private ConcurrentHashMap<UsmUserDescriptor, Snmp> snmpCache = new ConcurrentHashMap<>();

    /**
     * The array index is the severity code written into traps: null 0, INFO 1, WARN 2, ERROR 3,
     * CRITICAL 4.
     */
    private AlertSeverity[] severityToInteger = new AlertSeverity[]{
            null, AlertSeverity.INFO, AlertSeverity.WARN, AlertSeverity.ERROR, AlertSeverity.CRITICAL
    };

    /**
     * Static flag checked by every send path; it is set only at the end of initialize.
     */
    private static boolean initialized = false;

    private static DaldatixTrapSingletonClass INSTANCE;

    private DaldatixTrapSingletonClass() {
    }

    /**
     * @param communityStrings - community strings for SNMPv1/v2 traps
     * @param usmNames         - usm names for SNMPv3 traps
     */
    public void initialize(CommunityDescriptor[] communityStrings, UsmUserDescriptor[] usmNames) {
        m_communityStrings = communityStrings;
        // Protocols and the USM model go into library-wide singletons, so every Snmp session built
        // later, including those in getSnmp, can use them.
        SecurityProtocols.getInstance().addDefaultProtocols();
        SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthSHA());
        SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthMD5());
        SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES128());
        SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES192());
        SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES256());
        SecurityProtocols.getInstance().addPrivacyProtocol(new PrivDES());
        SecurityModels.getInstance().addSecurityModel(new USM());
        m_usmNames = usmNames;

        // Cached sessions belong to the previous user list. Closing and clearing them makes
        // getSnmp rediscover engines for the new users. A failed close is logged, and the
        // remaining sessions are still closed.
        snmpCache.forEach((usmName, snmp) -> {
            try {
                snmp.close();
            } catch (Exception e) {
                logger.error("error closing snmp for " + usmName.getSecurityName());
            }
        });
        snmpCache.clear();
        initialized = true;
    }

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls cannot
     * create two.
     */
    public static synchronized DaldatixTrapSingletonClass getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new DaldatixTrapSingletonClass();
        }

        return INSTANCE;

    }

    /**
     * Pairs are added in a fixed order because addToValues suffixes each OID with its position.
     * The order is trap OID .0, index .1, severity .2, headline .3, and so on up to device status
     * id .12, followed by the associated items from .13. Text values are reduced to printable
     * ASCII first.
     */
    public void sendNewAlertAlarm(Integer alertId, AlertSeverity severity, String alertHeadline, String alertURL, String alertDescription, String alertCategory,
                                  String alertBaseIdentifier, String deviceIp, String deviceName, String deviceStatus, int deviceStatusId, boolean isResolved,
                                  String[] associatedItems) throws DaldatixException {
        // Unlike sendAlertStatusUpdateAlarm, an uninitialized sender is an error here, not a
        // logged no-op.
        if (!initialized) {
            throw new DaldatixException("DaldatixTrapSingletonClass not initialized");
        }

        Vector<OIDVariablePair> values = new Vector<OIDVariablePair>();

        // add trap oid
        addToValues(values, SNMPTRAPOID, DaldatixMibConstants.oidDaldatixNewAlertTrap);

        // add index
        addToValues(values, DaldatixMibConstants.oidDaldatixAlertTableEntryIndex, new Integer32(alertId));

        // add severity
        addToValues(values, DaldatixMibConstants.oidDaldatixAlertSeverity, new Integer32(translateSeverityToId(severity)));

        // add headline
        addToValues(values, DaldatixMibConstants.oidDaldatixAlertHeadLine, generatePrintableOctetString(alertHeadline));

        // add description
        addToValues(values, DaldatixMibConstants.oidDaldatixAlertDescription, generatePrintableOctetString(alertDescription));

        // add category
        addToValues(values, DaldatixMibConstants.oidDaldatixAlertCategory, generatePrintableOctetString(alertCategory));

        // add identifier
        addToValues(values, DaldatixMibConstants.oidDaldatixAlertBaseIdentifier, generatePrintableOctetString(alertBaseIdentifier));

        // add status
        addToValues(values, DaldatixMibConstants.oidDaldatixAlertStatus, new Integer32(isResolved ? 1 : 0));

        // add url
        addToValues(values, DaldatixMibConstants.oidDaldatixAlertURL, generatePrintableOctetString(alertURL));

        // add device name
        addToValues(values, DaldatixMibConstants.oidDaldatixDeviceName, generatePrintableOctetString(deviceName));

        // add device ip
        addToValues(values, DaldatixMibConstants.oidDaldatixDeviceIp, generatePrintableOctetString(deviceIp));

        // add device status
        addToValues(values, DaldatixMibConstants.oidDaldatixDeviceStatus, generatePrintableOctetString(deviceStatus));

        // add device status id
        addToValues(values, DaldatixMibConstants.oidDaldatixDeviceStatusId, new Integer32(deviceStatusId));

        // add associated items
        if (null != associatedItems) {
            // All associated items share the affected-object OID, and only their position suffixes
            // (.13, .14, ...) tell them apart.
            for (String associatedItem : associatedItems) {
                addToValues(values, DaldatixMibConstants.oidDaldatixAffectedObject, generatePrintableOctetString(associatedItem));
            }
        }

        sendTrapToAllVersions(values);
    }

    /**
     * Sends the short status-change trap: trap OID, index, severity and the resolved flag (1 or
     * 0), with suffixes .0 to .3.
     */
    public void sendAlertStatusUpdateAlarm(Integer alertId, AlertSeverity severity, boolean isResolved) throws DaldatixException {
        // Returns with only a warning, so an uninitialized sender never interrupts the caller.
        if (!initialized) {
            logger.warn("Failed sending SNMP trap. DaldatixTrapSingletonClass is not initialized.");
            return;
        }

        Vector<OIDVariablePair> values = new Vector<OIDVariablePair>();

        // add trap oid
        addToValues(values, SNMPTRAPOID, DaldatixMibConstants.oidDaldatixAlertStatusUpdateTrap);

        // add index
        addToValues(values, DaldatixMibConstants.oidDaldatixAlertTableEntryIndex, new Integer32(alertId));

        // add severity
        addToValues(values, DaldatixMibConstants.oidDaldatixAlertSeverity, new Integer32(translateSeverityToId(severity)));

        // add status
        addToValues(values, DaldatixMibConstants.oidDaldatixAlertStatus, new Integer32(isResolved ? 1 : 0));

        sendTrapToAllVersions(values);

    }

    /**
     * Clones first because OID.append changes the OID in place. The field OIDs are shared
     * constants and would otherwise grow on every trap. The suffix is the vector size before the
     * add, which equals the pair's zero-based position.
     */
    private void addToValues(Vector<OIDVariablePair> values, OID fieldOid, Variable var) {
        OIDVariablePair pair = new OIDVariablePair();

        pair.oid = (OID) fieldOid.clone();
        pair.oid.append(values.size());
        pair.var = var;

        values.add(pair);
    }

    /**
     * Communities go first, then USM users. Each target has its own try block, so a failure is
     * logged with the host or user name and the remaining targets still get the trap. Community
     * sends always pass SNMP_TRAP_V2.
     */
    private void sendTrapToAllVersions(Vector<OIDVariablePair> values) throws DaldatixException {
        try {

            // send community V1\V2 traps
            for (CommunityDescriptor community : m_communityStrings) {
                try {
                    sendV1V2Alarm(DaldatixMibConstants.SNMP_TRAP_V2, values, community);
                } catch (Exception ex) {
                    logger.error("Exception while sending V1V2 alarm to host: " + community.getHostAddress());
                }
                try {
                    TimeUtils.safeSleep(2L);
                } catch (InterruptedException e) {
                }
            }

            // sent usm SNMP traps
            for (UsmUserDescriptor usmName : m_usmNames) {
                try {
                    sendV3Alarm(values, usmName);
                } catch (Exception ex) {
                    logger.error("Exception while sending V3 alarm with USM: " + usmName.getSecurityName());
                }
            }
        } catch (Exception e) {
            // Anything that escapes the loops is logged, not thrown, so the declared
            // DaldatixException does not reach callers from this method.
            logger.error("Error", e);
        }
    }

    /**
     * Each character outside 32..126 becomes a space and the length is kept, so "a\tb" becomes "a
     * b". The counter i always ends up equal to the input length.
     */
    private OctetString generatePrintableOctetString(String input) {
        char[] cleanChars = new char[input.length()];
        int i = 0;
        for (char c : input.toCharArray()) {
            if (c < 32 || c > 126)
                cleanChars[i++] = 32;
            else
                cleanChars[i++] = c;
        }
        return new OctetString(new String(cleanChars, 0, i));
    }

    /**
     * Returns the index of the matching severityToInteger entry, so WARN gives 2 and null gives 0.
     * A severity not in the array gives -1, which is sent unchanged.
     */
    private int translateSeverityToId(AlertSeverity severity) {
        for (int i = 0; i < severityToInteger.length; i++) {
            if ((null == severity && null == severityToInteger[i]) || (null != severity && severity.equals(severityToInteger[i])))
                return i;
        }

        return -1;
    }

    /**
     * The version must be SNMP_TRAP_V1, which builds a PDUv1, or SNMP_TRAP_V2, which builds a
     * plain PDU for v2c. Any other value throws before anything is sent.
     */
    private void sendV1V2Alarm(int version, Vector<OIDVariablePair> values, CommunityDescriptor community) throws DaldatixException {
        if (!initialized)
            throw new DaldatixException("DaldatixTrapSingletonClass not initialized");

        if (logger.isDebugEnabled()) {
            logger.debug("DaldatixTrapSingletonClass: sendV1V2Alarm: " + values + community.getHostAddress());
        }

        PDU pdu;

        // version is 1 for V1 and 2 for V2c
        if (DaldatixMibConstants.SNMP_TRAP_V1 == version) {
            pdu = new PDUv1();
            ((PDUv1) pdu).setType(PDU.TRAP);
        } else if (DaldatixMibConstants.SNMP_TRAP_V2 == version) {
            pdu = new PDU();
            pdu.setType(PDU.TRAP);
        } else {
            throw new DaldatixException("Wrong version supplied, this method supports only V1 or V2 traps");
        }

        // Generate the vector<OIDVariablePair> variable bindings
        VariableBinding[] vb = generateVarBindingsArray(values);
        for (int i = 0; i < vb.length; i++) {
            if (DaldatixMibConstants.SNMP_TRAP_V1 == version) {
                ((PDUv1) pdu).add(vb[i]);
            } else if (DaldatixMibConstants.SNMP_TRAP_V2 == version) {
                pdu.add(vb[i]);
            }
        }

        // The trap goes to port 162 on the community's host, with one retry and an 11.5 second
        // timeout.
        Address targetAddress = GenericAddress.parse(community.getHostAddress() + "/" + snmpTrapPort);
        CommunityTarget target = new CommunityTarget();
        target.setCommunity(community.getCommunityString());
        target.setAddress(targetAddress);

        target.setRetries(1);
        target.setTimeout(11500L);

        if (DaldatixMibConstants.SNMP_TRAP_V1 == version) {
            target.setVersion(SnmpConstants.version1);
        } else if (DaldatixMibConstants.SNMP_TRAP_V2 == version) {
            target.setVersion(SnmpConstants.version2c);
        }
        Snmp snmp = null;
        try {
            // Each trap gets a new UDP transport, which the finally block closes, so nothing stays
            // open between sends. Send errors are logged here and not rethrown.
            DefaultUdpTransportMapping udpTransportMap = new DefaultUdpTransportMapping();
            snmp = new Snmp(udpTransportMap);
            if (DaldatixMibConstants.SNMP_TRAP_V1 == version) {
                ResponseEvent response = snmp.send((PDUv1) pdu, target);
                logger.debug("response is: " + response);
            } else if (DaldatixMibConstants.SNMP_TRAP_V2 == version) {
                snmp.send(pdu, target);
                logger.debug("pdu: " + pdu + " sent to address: " + targetAddress);
            }
        } catch (Exception e) {
            DebugUtils.logError(logger, "Error when sending trap.", e);
        } finally {
            if (null != snmp) {
                try {
                    snmp.close();
                } catch (IOException e) {
                    // Not that we can really do anything about this
                }
            }
        }

    }

    /**
     * Returns size+1 bindings: index 0 holds sysUpTime.0 and pair k lands at index k+1, so the
     * snmpTrapOID pair comes second.
     */
    private VariableBinding[] generateVarBindingsArray(Vector<OIDVariablePair> values) {
        VariableBinding[] vb = new VariableBinding[values.size() + 1];
        for (int i = 0; i < vb.length; i++) {
            vb[i] = new VariableBinding();
        }

        vb[0].setOid(SYSUPTIME_OID_0);

        // Uptime is hundredths of a second since Manager start, the TimeTicks unit, cut to int, and
        // is 0 when no start time is set.
        vb[0].setVariable(new TimeTicks((null != Manager.getStartTime() ?
                Long.valueOf(
                        (System.currentTimeMillis() - Manager.getStartTime().getTimeInMillis()) / 10).intValue() : 0)));

        // For example, 5000 ms after start the uptime is TimeTicks 500. The counter starts at 1 so
        // that the pairs follow the uptime binding in vector order.
        int cnt = 1;
        for (OIDVariablePair pair : values) {
            vb[cnt].setOid(pair.oid);
            vb[cnt].setVariable(pair.var);
            cnt++;
        }


        return vb;
    }

    /**
     * snmpEngineTime.0 and snmpEngineBoots.0, which are read with a GET from the target while a v3
     * session is set up.
     */
    private static final OID snmpEngineTimeOid = new OID("1.3.6.1.6.3.10.2.1.3.0");
    private static final OID snmpEngineBootsOid = new OID("1.3.6.1.6.3.10.2.1.2.0");

    /**
     * A null securityName sends an unauthenticated noAuthNoPriv request, as the discovery GETs do;
     * otherwise the user's name is used with authPriv. An error carried in the response event is
     * thrown to the caller.
     */
    private ResponseEvent sendSnmpV3(PDU pdu, Address udpAddress, Snmp snmp, OctetString securityName) throws Exception {
        UserTarget target = new UserTarget();
        target.setAddress(udpAddress);
        target.setRetries(1);
        target.setTimeout(11500L);
        target.setVersion(SnmpConstants.version3);
        target.setSecurityModel(SecurityModel.SECURITY_MODEL_USM);
        if (securityName == null) {
            target.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
        } else {
            target.setSecurityName(securityName);
            target.setSecurityLevel(SecurityLevel.AUTH_PRIV);
        }
        ResponseEvent response = snmp.send(pdu, target);
        // Handle error
        if (response != null) {
            Exception exception = response.getError();
            if (exception != null) {
                throw exception;
            }
        }
        return response;
    }

    /**
     * Reads the target's boots counter from the first binding of the reply. Any exception while
     * sending or reading falls back to 1.
     */
    private int discoverEngineBoots(Address udpAddress, Snmp snmp) {
        ScopedPDU p = new ScopedPDU();
        p.setType(PDU.GET);
        p.add(new VariableBinding(snmpEngineBootsOid));
        try {
            ResponseEvent event = sendSnmpV3(p, udpAddress, snmp, null);
            return event.getResponse().getVariableBindings().get(0).getVariable().toInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Same as discoverEngineBoots, but for engine time, with 0 as the fallback.
     */
    private int discoverEngineTime(Address udpAddress, Snmp snmp) {
        ScopedPDU p = new ScopedPDU();
        p.setType(PDU.GET);
        p.add(new VariableBinding(snmpEngineTimeOid));
        try {
            ResponseEvent event = sendSnmpV3(p, udpAddress, snmp, null);
            return event.getResponse().getVariableBindings().get(0).getVariable().toInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;


    }

    /**
     * computeIfAbsent builds at most one session per user key. If the build fails with an
     * IOException, the function returns null. The map does not store null, so sendV3Alarm skips
     * this send and the next send tries again.
     */
    private Snmp getSnmp(UsmUserDescriptor usmUser) throws IOException {
        return snmpCache.computeIfAbsent(usmUser, u -> {
            try {
                DefaultUdpTransportMapping udpTransportMap = new DefaultUdpTransportMapping();
                Snmp snmp = new Snmp(udpTransportMap);
                snmp.listen();

                Address targetAddress = GenericAddress.parse(usmUser.getHostAddress() + "/" + snmpGetPort);
                // The session must be listening for discovery replies to arrive. Discovery goes to
                // port 161, and the local engine ID is used when none comes back.
                byte[] engineContextId = snmp.discoverAuthoritativeEngineID(targetAddress, 11500L);
                if (engineContextId == null) {
                    engineContextId = MPv3.LOCAL_ENGINE_ID.getValue();
                }

                int engineTime = discoverEngineTime(targetAddress, snmp);
                int engineBoots = discoverEngineBoots(targetAddress, snmp);


                Integer32 modelId = new Integer32(SnmpConstants.version3);
                MPv3 mPv3 = (MPv3) snmp.getMessageDispatcher().getMessageProcessingModel(modelId.toInt());
                // The local engine ID, boots and time are all set to the values discovered from
                // the target.
                mPv3.setLocalEngineID(engineContextId);

                // Each session gets its own USM, so setLocalEngine affects only this session.
                USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(engineContextId), engineBoots);
                mPv3.setSecurityModels(SecurityModels.getCollection(new SecurityModel[]{usm}));

                usm.setLocalEngine(new OctetString(engineContextId), engineBoots, engineTime);
                // The user is registered under its security name and the discovered engine ID.
                snmp.getUSM().addUser(usmUser.getSecurityName(), new OctetString(engineContextId), usmUser);
                return snmp;
            } catch (IOException e) {
                logger.error("error creating snmp for userName " + usmUser.getSecurityName(), e);
                return null;
            }
        });
    }

    /**
     * Uses the user's cached session and leaves it open. The PDU has an empty context name and the
     * same bindings as the community traps, and goes to port 162 with authPriv. Any failure,
     * including an uninitialized sender, is logged and not thrown.
     */
    private void sendV3Alarm(Vector<OIDVariablePair> values, UsmUserDescriptor usmUser) throws IOException {

        try {
            if (!initialized)
                throw new DaldatixException("DaldatixTrapSingletonClass not initialized");

            Snmp snmp = getSnmp(usmUser);

            if (snmp != null) {
                ScopedPDU pdu = new ScopedPDU();
                pdu.setType(PDU.TRAP);
                pdu.setContextName(new OctetString());

                // Generate the vector<OIDVariablePair> variable bindings
                VariableBinding[] vb = generateVarBindingsArray(values);
                for (VariableBinding aVb : vb) {
                    pdu.add(aVb);
                }

                Address targetAddress = GenericAddress.parse(usmUser.getHostAddress() + "/" + snmpTrapPort);
                logger.debug("sending v3 trap..:pdu:" + pdu);
                sendSnmpV3(pdu, targetAddress, snmp, usmUser.getSecurityName());
            }


        } catch (Exception e) {
            DebugUtils.logError(logger, "Error while sending trap ", e);
        }
    }

    /**
     * Holder filled only by addToValues with the position-suffixed OID and its value.
     */
    private static class OIDVariablePair {
        OID oid;
        Variable var;
    }

}
