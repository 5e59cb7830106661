/*
 * Describes a USM user for the SNMP agent: the SNMP4J user with its authentication and privacy
 * settings, plus a host address carried alongside it.
 */
package com.daldatix.server.sensor.snmp.server;

import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

public class UsmUserDescriptor extends UsmUser {

	private static final long serialVersionUID = 708221534759891922L;

	/**
	 * Kept here as well as passed to the superclass, and returned by getSecurityName below.
	 */
	private OctetString securityName;
	private String hostAddress;

	public UsmUserDescriptor(OctetString sName, OID authenticationProtocol, OctetString authenticationPassphrase, OID privacyProtocol, OctetString privacyPassphrase,
			String hAddress) {
		super(sName, authenticationProtocol, authenticationPassphrase, privacyProtocol, privacyPassphrase);
		this.securityName = sName;
		this.hostAddress = hAddress;
	}

	@Override
	public OctetString getSecurityName() {
		return securityName;
	}

	public String getHostAddress() {
		return hostAddress;
	}

}
