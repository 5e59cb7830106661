/*
 * Wraps Manager's static startManagers and stopManagers in instance methods that log each attempt
 * and catch any SchedulerException by logging it, so callers get no checked exception.
 */
package com.daldatix.server.sensor;

import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class calls the starting and stopping methods of Manager.
 *
 */
public class ServicesController{
    private static final Logger logger = LoggerFactory.getLogger(ServicesController.class);
	public ServicesController(){}
	
	public void startManagers(){
		logger.info("Starting managers..");
		try {
			// Starts the quartz scheduler if it is stopped or on standby, then the process manager
			// if it is not running.
			Manager.startManagers();
		} catch (SchedulerException e) {
			logger.error("Failed start quartz scheduler", e);
		}

	}
	
	public void stopManagers(){
		logger.info("Stopping managers..");
		try {
			// Quartz is only put on standby here, so a later startManagers call can resume it.
			Manager.stopManagers();
		} catch (SchedulerException e) {
			logger.error("Failed putting quartz scheduler on standby", e);
		}
	}
}
