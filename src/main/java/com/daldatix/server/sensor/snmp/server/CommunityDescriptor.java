package com.daldatix.server.sensor.snmp.server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.agent.mo.snmp.RowStatus;
import org.snmp4j.agent.mo.snmp.StorageType;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * CommunityDescriptor class is used for finding the security name from
 * community string.
 * 
 * 
 */
public class CommunityDescriptor {

	private Variable[] communityVarbind;
	private String hostAddress;
	private static final Logger logger = LoggerFactory
			.getLogger(CommunityDescriptor.class);

	/**
	 * CommunityDescriptor constructor
	 * 
	 * @param communityString
	 *            : Specifies the community string associated with the management
	 *            station.
	 * @param localEngineId
	 *            : Specifies the engine ID of the SNMP entity to which this
	 *            entry belongs.
	 * @param hostAddress
	 *            : Specifies the address of the host to which incoming messages
	 *            have to be considered as belonging to this entry.
	 */
	public CommunityDescriptor(Variable communityString,
			OctetString localEngineId, String hostAddress) {
		// The order matches the SNMP community table columns; getters below read fixed positions
		// 0, 1 and 5.
		communityVarbind = new Variable[] {
				communityString, // 0. Col: communityName
				new OctetString("c" + communityString), // 1. Col: communitySecurityName
				localEngineId, // 2. Col: communityContextEngineID
				communityString, // 3. Col: communityContextName
				new OctetString(), // 4. Col: communityTransportTag
				new Integer32(StorageType.nonVolatile), // 5. Col: communityStorageType
				new Integer32(RowStatus.active) }; // 6. Col: communityStatus

		this.hostAddress = hostAddress;
	}

	/**
	 * Returns the Host address.
	 * 
	 * @return Returns the hostAddress.
	 */
	public String getHostAddress() {
		return hostAddress;
	}

	/**
	 * Gets the object of all Community Varbind details.
	 * 
	 * @return Object of communityVarbind.
	 */
	public Variable[] getCommunityVarbind() {
		logger.debug("In getCommunityVarbind: var " + communityVarbind);
		return communityVarbind;
	}

	/**
	 * Gets the community string from CommunityDescriptor object.
	 * 
	 * @return Community String
	 */
	public OctetString getCommunityString() {
		// First element in communityVarbind is community name.
		logger.debug("In getCommunityString");
		// The cast fails if a non-OctetString Variable was passed as communityString.
		return (OctetString) communityVarbind[0];
	}

	/**
	 * Gets the security name associated with the CommunityDescriptor object
	 * 
	 * @return Security Name
	 */
	public OctetString getSecurityName() {
		// Second element in communityVarbind is security name.
		logger.debug("In getSecurityName");
		return (OctetString) communityVarbind[1];
	}

    /**
     * Gets the Storage type associated with the CommunityDescriptor
     *
     * @return StorageType of SNMP data
     */
    public Integer32 getStorageType() {
        // Sixth element in communityVarbind is StorageType.
        logger.debug("In getStorageType: " + communityVarbind[5]);
        return (Integer32) communityVarbind[5];
    }
}
