package com.daldatix.apidata.objects;

/**
 * @see EnumAsClassType
 */
public interface DaldatixEnum {
	/**
	 * Returns the unique identifier of the enum. For example, "RestartAndCrashes"
	 */
	String getUid();

	/**
	 * Returns a friendly name for the enum value. For example, "Restarts and Crashes"
	 */
	String getFriendlyName();
	/**
	 * Returns a description of the enum value. For example, "Warns on restarts and crashes"
	 */
	String getDescription();
}
