/*
 * Lists the health levels a device container can report as four constant instances of an enum-like
 * class. They run from no alerts, through warning and error alerts, up to critical alerts, and
 * each has a uid, a display title and a description.
 */
package com.daldatix.server.sensor.models.integration.securitydevice;

import com.daldatix.apidata.objects.EnumAsClassType;

public class ContainerStatus extends EnumAsClassType{
	private static final long serialVersionUID = -3806604554710399064L;
	
	public static final ContainerStatus ALL_OKAY = new ContainerStatus("ALL_OKAY", "All Okay", "The device appears to be functioning properly.");
	public static final ContainerStatus WARNING = new ContainerStatus("WARNING", "Warning - Status Not Optimal", "Some warning alerts have been issued.");
	public static final ContainerStatus ERROR = new ContainerStatus("ERROR", "Error - Alerts Require Prompt Resolution", "Some error alerts have been issued.");
	/**
	 * CRITICAL carries its own uid "CRITICAL", distinct from ERROR.
	 */
	public static final ContainerStatus CRITICAL = new ContainerStatus("CRITICAL", "Critical - Resolve Alerts Immediately", "Some critical alerts have been issued.");

	/**
	 * The constructor is private, so other code can only use these four constants and cannot
	 * create new values through it.
	 */
	private ContainerStatus(String uid, String friendlyName, String description) {
		super(uid, friendlyName, description);
	}
}
