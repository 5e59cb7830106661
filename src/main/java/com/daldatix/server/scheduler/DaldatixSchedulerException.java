package com.daldatix.server.scheduler;

import org.quartz.SchedulerException;

/**
 * Runtime exception that wraps Quartz {@link org.quartz.SchedulerException} exceptions.
 */
public class DaldatixSchedulerException extends RuntimeException {
    /**
     * Wraps the checked Quartz exception so scheduler calls can fail without a throws clause on
     * the public API.
     */
    public DaldatixSchedulerException(SchedulerException orig) { super(orig); }
}
