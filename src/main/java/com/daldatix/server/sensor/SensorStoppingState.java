package com.daldatix.server.sensor;

/**
 * Keeps the various stopping states.
 *
 */
public enum SensorStoppingState {
	NOT_STARTED("Not Started"),
	PROCESS_MANAGER("Process Manager"),
	COLLECTOR("Collector"),
	DEVICES("Device Monitoring"),
	SNMP_AGENT("SNMP Agent"),
	MODEL_CHANGE_LOG_MANAGER("Model Change Log Manager"),
	DEVICE_CONFIG_CHANGE_STORE("Device Config Change Store"),
	SECURE_STORE("Secure Store"),
	AUDIT_STORE("Audit Store"),
	AUTOMATION_POLICY_STORE("Automation Policy Store"),
	DATA_STORE("Data Store"),
	DONE("Done");

	private String component;

	/**
	 * Constructor.
	 * 
	 * @param component
	 *            the component currently being stopped.
	 */
	SensorStoppingState(String component) {
		this.component = component;
	}

	/**
	 * Return the component currently being stopped.
	 * 
	 * @return the component currently being stopped.
	 */
	public String getComponent() {
		return component;
	}

}
