/*
 * Holds the columns of one notification target: its name, address, tag list, parameters, security
 * string, notification entry name, and message-processing, security model and security level
 * numbers. The constructor fixes the transport, retries, timeout, storage type and notification
 * type. The class only stores these values, and its getters return the same objects that were
 * passed in.
 */
package com.daldatix.server.sensor.snmp.server;

import com.daldatix.server.sensor.snmp.exception.InvalidOIDException;

import org.snmp4j.agent.mo.snmp.TransportDomains;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * Placeholder class for snmptarget of daldatix
 */

public class DaldatixTrapTargetAndNotificationDescriptor {


    private OctetString tName;
    private OctetString tAddress;
    private OctetString tagList_;
    private OctetString params_;
    private OctetString secString;
    private OctetString notiEntryName;
    private int mpModel_;
    private int secModel_;
    private int secLevel_;
    private int retries;
    private int timeout;
    private int sType;
    private int notifyType;

    /**
     * Unlike the other fields it is not private, so code in the same package can reach it
     * directly.
     */
    OID transDomain;

    /**
     * Each text argument must really be an OctetString, or the cast throws ClassCastException. The
     * three number arguments are read with toInt. The transport is always UDP over IPv4, with 1
     * retry and a timeout value of 200.
     */
    public DaldatixTrapTargetAndNotificationDescriptor(Variable pName, Variable pAddress, Variable pTagList, Variable pParams, Variable pSecString, Variable pEntryName, Variable pMpModel, Variable pSecModel, Variable pSecLevel)
            throws InvalidOIDException {

        tName = (OctetString) pName;
        tAddress = (OctetString) pAddress;
        tagList_ = (OctetString) pTagList;
        params_ = (OctetString) pParams;
        secString = (OctetString) pSecString;
        notiEntryName = (OctetString) pEntryName;
        mpModel_ = pMpModel.toInt();
        secModel_ = pSecModel.toInt();
        secLevel_ = pSecLevel.toInt();
        transDomain = TransportDomains.transportDomainUdpIpv4;
        retries = 1;
        timeout = 200;
        // storage type permanent
        sType = 4;
        // notify type inform
        notifyType = 2;

    }

    public OctetString getTargetName() {
        return tName;
    }

    public OctetString getTargetAddress() {
        return tAddress;
    }

    public OctetString getTagList_() {
        return tagList_;
    }

    public OctetString getParams() {
        return params_;
    }

    public OctetString getSecurityStrings() {
        return secString;
    }

    public OctetString getNotiFicationEntryName() {
        return notiEntryName;
    }

    public int getMsgProccessModel() {
        return mpModel_;
    }

    public int getSecurityModel() {
        return secModel_;
    }

    public int getSecurityLevel() {
        return secLevel_;
    }

    public OID getTransportDomain() {
        return transDomain;
    }

    public int getRetries() {
        return retries;
    }

    public int getTimeOut() {
        return timeout;
    }

    public int getStorageType() {
        return sType;
    }

    public int getNotifyType() {
        return notifyType;
    }

}
