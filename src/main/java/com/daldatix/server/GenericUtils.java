package com.daldatix.server;

import com.daldatix.apidata.time.TimeSpan;

import org.slf4j.Logger;

public abstract class GenericUtils {

    /**
     * Runs the code given in the runnable parameter while measuring how long it takes to complete, and logs a WARN
     * message if it took more than timeToLimitTo.
     */
    public static void timedExecution(Runnable runnable, TimeSpan timeToLimitTo, Logger logger, String taskDescription) {
        // Wall-clock time, so a system clock change during the run skews the measured duration.
        final long startTime = System.currentTimeMillis();
        // If the runnable throws, the exception propagates and no warning is logged.
        runnable.run();
        final long executionTime = System.currentTimeMillis() - startTime;
        // Strictly greater: a run taking exactly the limit is not reported.
        if (executionTime > timeToLimitTo.toMilliseconds()) {
            logger.warn(taskDescription + " took " + executionTime + "ms");
        }
    }
}
