/*
 * Emulates an enum with ordinary subclass instances: each constructor call registers the new
 * instance in a static table keyed by its runtime class. Lookups by unique ID or friendly name
 * scan that class's list in creation order. Only uid is serialized, so after deserialization the
 * friendly name and description are refilled lazily from the registered instance with the same
 * uid, which must already exist.
 */
package com.daldatix.apidata.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class EnumAsClassType implements Serializable, DaldatixEnum {

	private static final long serialVersionUID = 5229044396908298280L;
	/**
	 * Shared by all subclasses; every read and write locks on this table.
	 */
	private static final Hashtable<Class, List<EnumAsClassType>> valuesPerClass = new Hashtable<Class, List<EnumAsClassType>>();
	String uid;
	/**
	 * Transient, so these are null after deserialization until the getters refill them.
	 */
	transient String friendlyName;
	transient String description;
	
	/**
	 * Returns the enum value with the specified unique ID or friendly name, if found. Null otherwise.
	 */
	public static <T extends EnumAsClassType> T getEnumValue(Class<T> enumClass, final String uniqueIdOrFriendlyName) {
		synchronized (valuesPerClass) {
			if (!valuesPerClass.containsKey(enumClass)) {
				return null;
			}
			
			// The first match in creation order wins, so a duplicate uid or friendly name resolves
			// to the earliest instance.
			for (EnumAsClassType value : valuesPerClass.get(enumClass)) {
				if (value.getUid().equals(uniqueIdOrFriendlyName)
						|| value.getFriendlyName().equals(uniqueIdOrFriendlyName)) {
					return (T)value;
				}
			}
			
			return null;
		}
	}
	
	public EnumAsClassType(String uid, String friendlyName, String description) {
		this.uid = uid;
		this.friendlyName = friendlyName;
		this.description = description;
		
		synchronized (valuesPerClass) {
			List<EnumAsClassType> enumValues;
			// Keys use the runtime subclass, so lookups must pass that exact class.
			if (valuesPerClass.containsKey(this.getClass())) {
				enumValues = valuesPerClass.get(this.getClass());
			} else {
				enumValues = new ArrayList<EnumAsClassType>();
				valuesPerClass.put(this.getClass(), enumValues);
			}
			
			enumValues.add(this);
		}
	}

	@Override
	public String getUid() {
		return uid;
	}

	@Override
	public String getFriendlyName() {
		if (null == friendlyName) {
			// If no registered instance has this uid, the lookup returns null and this call throws
			// NullPointerException.
			friendlyName = getValueWithDetails().getFriendlyName();
		}
		return friendlyName;
	}

	@Override
	public String getDescription() {
		if (null == description) {
			description = getValueWithDetails().getDescription();
		}
		return description;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only uid is hashed, matching equals.
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		EnumAsClassType other = (EnumAsClassType) obj;
		if (uid == null) {
			if (other.uid != null) {
				return false;
			}
		} else if (!uid.equals(other.uid)) {
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	protected <T extends EnumAsClassType> T getValueWithDetails() {
		return (T)getEnumValue(this.getClass(), uid);
	}

	@Override
	public String toString() {
		return uid;
	}
	
	public <T extends EnumAsClassType> List<T> values() {
		synchronized (valuesPerClass) {
			// Null if no instance of this class exists yet.
			return (List<T>) valuesPerClass.get(getClass());			
		}
	}
	
	public static <T extends EnumAsClassType> List<T> valuesByClass(Class<T> clazz) {
		synchronized (valuesPerClass) {
			return (List<T>) valuesPerClass.get(clazz);			
		}
	}
}
