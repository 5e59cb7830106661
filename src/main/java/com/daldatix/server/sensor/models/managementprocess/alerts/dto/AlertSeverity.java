/*
 * Defines four alert severity levels, each with a uid, display name, description and a priority
 * number where a lower number means a more severe alert; toSeverity turns such a number back into
 * its level.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts.dto;

import com.daldatix.apidata.objects.DaldatixEnum;

public enum AlertSeverity implements DaldatixEnum {
	
    INFO("INFO", "Info", "Informational alert.", 3),
    WARN("WARN", "Warn", "Warning alert.", 2),
    ERROR("ERROR", "Error", "Error alert.", 1),
    CRITICAL("CRITICAL", "Critical", "Critical alert.", 0);
	
    
	private String uid;
	private String friendlyName;
	private String description;
	private int priority;
	
	private AlertSeverity(String uid, String friendlyName, String description, int priority) {
		this.uid = uid;
		this.friendlyName = friendlyName;
		this.description = description;
		this.priority = priority;
	}
	
	@Override
	public String getUid() {
		return uid;
	}

	@Override
	public String getFriendlyName() {
		return friendlyName;
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Maps each number to the constant with that priority, for example 2 gives WARN and 0 gives
	 * CRITICAL. Any other value, such as 4 or -1, throws a RuntimeException.
	 */
	public static AlertSeverity toSeverity(int severity) {
		switch (severity) {
		case 0:
			return AlertSeverity.CRITICAL;
		case 1:
			return AlertSeverity.ERROR;
		case 2:
			return AlertSeverity.WARN;
		case 3:
			return AlertSeverity.INFO;
		default:
			throw new RuntimeException(String.format("Severity '%d' value is not defined.", severity));
		}
	}
	
	public int getPriority() {
		return priority;
	}
}
