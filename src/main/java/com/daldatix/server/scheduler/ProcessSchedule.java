package com.daldatix.server.scheduler;

/**
 * Only one schedule kind exists; run-once scheduling is done through scheduleOnce instead of this
 * enum.
 */
public enum ProcessSchedule {

    // The process should run again and again forever.
    INDEFINITELY
}
