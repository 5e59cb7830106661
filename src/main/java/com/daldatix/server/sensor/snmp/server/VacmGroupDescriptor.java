/*
 * Holds one VACM group entry built from SNMP variables, together with an access entry that gives
 * the group's security level three fixed view names. Callers read the parsed fields through
 * getters, and nothing changes after construction.
 */
package com.daldatix.server.sensor.snmp.server;

import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

public class VacmGroupDescriptor {

	private int sModel;
	private int sLevel;
	private int storageType;
	private OctetString gName;
	private OctetString sName;
	private OctetString cName;
	private VacmAccessDescriptor vacmAccessObj; 

	/**
	 * Group, security and community names must be OctetString instances, or the casts throw
	 * ClassCastException; model and level are read as ints via toInt.
	 */
	public VacmGroupDescriptor(Variable groupName, Variable securityModel, Variable securityLevel, Variable securityName, Variable communityString) {
		gName = (OctetString) groupName;
		sModel = securityModel.toInt();
		sLevel = securityLevel.toInt();
		sName = (OctetString) securityName;
		cName = (OctetString) communityString;
		storageType = 3;
		// The access entry reuses this group's security level, so the two always agree, and it
		// passes the prefixMatching constant as its match value.
		vacmAccessObj = new VacmAccessDescriptor(sLevel, VacmAccessDescriptor.prefixMatching, new OctetString("fullReadView"), new OctetString("fullWriteView"),
				new OctetString("fullNotifyView")); 
	}

	public int getSecurityModel() {
		return sModel;
	}

	public OctetString getGroupName() {
		return gName;
	}

	public OctetString getSecurityName() {
		return sName;
	}

	public OctetString getCommunityString() {
		return cName;
	}

	public VacmAccessDescriptor getvacmAccessObj() {
		return vacmAccessObj;
	}

	public int getStorageType() {
		return storageType;
	}

	public static class VacmAccessDescriptor {

		private int sLevel;
		private int match_;
		private static final int prefixMatching = 1; 
		/**
		 * Index 0 holds the read view, 1 the write view and 2 the notify view; the getters below
		 * rely on this order.
		 */
		private OctetString accessView[];

		public VacmAccessDescriptor(int securityLevel, int match, OctetString readView, OctetString writeView, OctetString notifyView) {
			this.sLevel = securityLevel;
			this.match_ = match;
			accessView = new OctetString[3];
			accessView[0] = readView;
			accessView[1] = writeView;
			accessView[2] = notifyView;
		}

		public int getSecurityLevel() {
			return sLevel;
		}

		public int getMatch() {
			return match_;
		}

		public OctetString getReadView() {
			return accessView[0];
		}

		public OctetString getWriteView() {
			return accessView[1];
		}

		public OctetString getNotifyView() {
			return accessView[2];
		}

	}

}
