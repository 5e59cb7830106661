package com.daldatix.server.sensor;

/**
 * Interface which defines the contract allowing an object to be shut down. The Manager uses it to shut down registered components.
 *
 */
public interface Shutdownable {

	/**
	 * Attempt to shut down the component.
	 */
	void doShutdown();

}
