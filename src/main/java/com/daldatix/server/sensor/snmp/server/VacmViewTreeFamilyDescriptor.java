/*
 * Describes one view tree family: a view name and the subtree it covers. The constructor also sets
 * an empty mask and fixed type and storage type values, and none of these fields change
 * afterwards.
 */
package com.daldatix.server.sensor.snmp.server;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

public class VacmViewTreeFamilyDescriptor {

	private OctetString vName;
	private OctetString mask;
	private OID sTree;
	private int type;
	private int sType;

	public VacmViewTreeFamilyDescriptor(OctetString viewName, OID subTree) {
		this.vName = viewName;
		this.sTree = subTree;
		this.mask = new OctetString();
		this.type = 1;
		this.sType = 3;
	}

	public OctetString getViewName() {
		return vName;
	}

	public OctetString getMask() {
		return mask;
	}

	public OID getSubTree() {
		return sTree;
	}

	public int getType() {
		return type;
	}

	public int getStorageType() {
		return sType;
	}

}
