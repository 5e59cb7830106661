package com.daldatix.server.sensor;

/**
 * Enumeration which holds the possible sensor states.
 *
 */
public enum SensorState {
	/**
	 * Declaration order matters only for readability; the code compares states by identity.
	 */
	NOT_STARTED,
	STARTING_UP,
	STARTED,
	SHUTTING_DOWN;
}
