package com.daldatix.server.sensor.logic;

import com.daldatix.server.scheduler.ProcessScheduler;

/**
 * A unit of background work that ProcessManager schedules, and that it can also trigger by its
 * name.
 */
public interface DaldatixProcess {

    /**
     * Called once per process when the manager starts, with the scheduler that will run it.
     */
    void schedule(ProcessScheduler scheduler);

    /**
     * Execute the process.
     */
    void execute() throws InterruptedException;

    /**
     * @return the display name of the process
     */
    String getName();

    /**
     * Specify whether the process can be executed. This method should be called right before executing the process.
     * @return true if the process may be executed now
     */
    boolean canBeExecutedNow();

    /**
     * Checks whether the internal state of the process allows it to shutdown.
     */
    boolean canShutdown();
}
