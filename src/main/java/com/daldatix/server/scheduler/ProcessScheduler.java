package com.daldatix.server.scheduler;

import com.google.common.collect.Maps;
import com.daldatix.apidata.time.TimeSpan;
import com.daldatix.server.sensor.ProcessJob;
import com.daldatix.server.sensor.Shutdownable;
import com.daldatix.server.sensor.logic.DaldatixProcess;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.quartz.DateBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessScheduler implements Shutdownable {

    /**
     * The quartz {@link Scheduler} instance. This will be injected at construction.
     */
    private final Scheduler scheduler;

    /**
     * The logger used to report important issues.
     */
    private static final Logger logger = LoggerFactory.getLogger(ProcessScheduler.class);

    /**
     * Registered event handlers for events that are pushed out from processes.
     */
    private volatile Map<Class, ConcurrentLinkedQueue<ProcessRegistration>> eventRegistrations = Maps.newHashMap();

    /**
     * Constructor..
     *
     * @param quartzSchedular
     */
    public ProcessScheduler(Scheduler quartzSchedular) {
        this.scheduler = quartzSchedular;
    }

    /**
     * Sets a process to run indefinitely.
     *
     * @param process        The process to be executed.
     * @param initialDelay   Delay in milliseconds until the process will be executed for the first time.
     * @param intervalMillis The time delay in milliseconds between each run of the process.
     */
    public void scheduleIndefinitely(DaldatixProcess process, int initialDelay, int intervalMillis) {
        // The job key is the process name in the processes group, and the trigger key uses the
        // same pair, so a process name can be scheduled only once at a time; a second call fails
        // with an existing-job error wrapped as DaldatixSchedulerException.
        JobDetail jobDetail = JobBuilder.newJob().ofType(ProcessJob.class)
                .withIdentity(process.getName(), DaldatixSchedulerGroup.PROCESSES.getName()).build();

        SimpleTrigger trigger = createRecurringTrigger(process, initialDelay, intervalMillis);

        try {
            scheduler.scheduleJob(jobDetail, trigger);
        } catch (SchedulerException e) {
            throw new DaldatixSchedulerException(e);
        }
    }

    /**
     * Sets a process to run indefinitely..
     *
     * @param process        The process to be executed.
     * @param initialDelay   Time delay until the process will be executed for the first time.
     * @param intervalMillis The time delay between each run of the process.
     */
    public void scheduleIndefinitely(DaldatixProcess process, TimeSpan initialDelay, TimeSpan intervalMillis) {
        // Both spans are narrowed to int milliseconds before scheduling; the conversion is left to
        // TimeSpan.
        scheduleIndefinitely(process, initialDelay.safelyGetMillisAsInteger(),
                intervalMillis.safelyGetMillisAsInteger());
    }

    /**
     * Create a Quartz trigger for a process that should run in x time and then every fixed interval forever after.
     */
    protected SimpleTrigger createRecurringTrigger(DaldatixProcess process, int initialDelay, int intervalMillis) {

        // The first run is initialDelay ms from now, then every intervalMillis ms with no end. For
        // example a delay of 5000 and interval of 60000 fire at +5s, +65s, +125s and so on.
        return (SimpleTrigger) TriggerBuilder.newTrigger().withIdentity(jobIdentity(process))
                .startAt(DateBuilder.futureDate(initialDelay, DateBuilder.IntervalUnit.MILLISECOND))
                .withSchedule(
                        SimpleScheduleBuilder.simpleSchedule()
                                .repeatForever().withIntervalInMilliseconds(intervalMillis)
                ).build();
    }

    /**
     * Create a Quartz trigger for a process that should run now and then every fixed interval forever after.
     */
    protected SimpleTrigger createRecurringTrigger(DaldatixProcess process, int intervalMillis) {

        // Starts at the current time, so rescheduling fires right away and then keeps the new
        // interval.
        return (SimpleTrigger) TriggerBuilder.newTrigger().withIdentity(jobIdentity(process))
                .startAt(new Date())
                .withSchedule(
                        SimpleScheduleBuilder.simpleSchedule()
                                .repeatForever().withIntervalInMilliseconds(intervalMillis)
                ).build();
    }

    /**
     * Sets a process to run once only, after the given delay in milliseconds.
     *
     * @param process The process to be executed.
     * @param delay   Delay in milliseconds until the process will be executed.
     */
    public void scheduleOnce(DaldatixProcess process, int delay) {
        // Not stored durably, so Quartz removes the job once its single trigger has fired.
        JobDetail jobDetail = JobBuilder.newJob().ofType(ProcessJob.class)
                .withIdentity(process.getName(), DaldatixSchedulerGroup.PROCESSES.getName()).build();

        // Without a schedule the trigger fires exactly once, delay ms from now.
        Trigger trigger = TriggerBuilder.newTrigger().withIdentity(jobIdentity(process))
                .startAt(DateBuilder.futureDate(delay, DateBuilder.IntervalUnit.MILLISECOND))
                .build();

        try {
            scheduler.scheduleJob(jobDetail, trigger);
        } catch (SchedulerException e) {
            throw new DaldatixSchedulerException(e);
        }
    }

    /**
     * This method sets a given process to be executed immediately. This is done by adding a new quartz job in the
     * process group and running it.
     *
     * @param process The process we are to start running immediately.
     * @throws SchedulerException
     */
    private void runNow(DaldatixProcess process) throws SchedulerException {
        final JobKey jobKey = JobKey.jobKey(process.getName(), DaldatixSchedulerGroup.PROCESSES.getName());
        // Stored durably so the job can exist with no trigger between the add and the manual
        // trigger.
        final JobDetail jobDetail = JobBuilder.newJob().ofType(ProcessJob.class)
                .withIdentity(jobKey).storeDurably().build();

        // Replacing is allowed, so calling this for an already-registered process overwrites its
        // job detail instead of failing.
        scheduler.addJob(jobDetail, true);
        scheduler.triggerJob(jobKey);
    }

    /**
     * Reschedule a process that is currently being run on fixed time intervals.
     *
     * @param process     The process to be rescheduled.
     * @param newInterval The new interval in milliseconds, starting now.
     */
    public void rescheduleIndefinitely(DaldatixProcess process, int newInterval) {
        try {
            // Replaces the trigger sharing the process key; if no such trigger exists Quartz
            // schedules nothing and this call has no effect.
            scheduler.rescheduleJob(jobIdentity(process), createRecurringTrigger(process, newInterval));
        } catch (SchedulerException e) {
            throw new DaldatixSchedulerException(e);
        }
    }

    /**
     * Reschedule a process that is currently being run on fixed time intervals..
     *
     * @param process     The process to be rescheduled.
     * @param newInterval The new interval to be used for future runs.
     */
    public void rescheduleIndefinitely(DaldatixProcess process, TimeSpan newInterval) {
        // The interval restarts from now rather than from the last run.
        rescheduleIndefinitely(process, newInterval.safelyGetMillisAsInteger());
    }

    /**
     * Removes a given process out of the list of scheduled processes.
     *
     * @param process The process to be removed.
     * @return whether a scheduled job for the process was found and deleted.
     */
    public boolean removeProcessSchedule(DaldatixProcess process) {
        try {
            // Deleting the job also removes its triggers; false means nothing was scheduled under
            // this process name.
            return scheduler.deleteJob(JobKey.jobKey(process.getName(), DaldatixSchedulerGroup.PROCESSES.getName()));
        } catch (SchedulerException e) {
            throw new DaldatixSchedulerException(e);
        }
    }

    public boolean isProcessRegistered(DaldatixProcess process) {
        try {
            return scheduler.checkExists(JobKey.jobKey(process.getName(), DaldatixSchedulerGroup.PROCESSES.getName()));
        } catch (SchedulerException e) {
            // Unlike the other methods this wraps in a plain RuntimeException, so callers catching
            // DaldatixSchedulerException will not see it.
            throw new RuntimeException("Unknown exception while checking for registered process", e);
        }
    }

    /**
     * Creates a {@link TriggerKey} for a given process, named after the process in the processes group.
     */
    private TriggerKey jobIdentity(DaldatixProcess process) {
        // Trigger keys mirror job keys: process name in the processes group, which is what the
        // reschedule calls rely on.
        return new TriggerKey(process.getName(), DaldatixSchedulerGroup.PROCESSES.getName());
    }

    /**
     * Clean up the scheduler when the platform is shutting down.
     */
    @Override
    public void doShutdown() {
        try {
            // Only processes-group jobs are removed; rule and other jobs stay with the scheduler.
            Set<JobKey> jobKeys = scheduler.
                    getJobKeys(GroupMatcher.groupEquals(DaldatixSchedulerGroup.PROCESSES.getName()));

            for (JobKey jobKey : jobKeys) {
                // Checked again because a run-once job may have been removed after its key was
                // listed.
                if (scheduler.checkExists(jobKey)) {
                    scheduler.deleteJob(jobKey);
                }
            }
        } catch (SchedulerException ignore) {
            // The scheduler can no longer be used; drop the event registrations.
            eventRegistrations.clear();
        }
    }

    /**
     * Supplemental class used to hold a process and metadata registered with the scheduler.
     */
    private static class ProcessRegistration {

        DaldatixProcess process;

        String senderUid;

        public ProcessRegistration(DaldatixProcess process, String senderUid) {
            this.process = process;
            this.senderUid = senderUid;
        }

        public DaldatixProcess getProcess() {
            return process;
        }

        public String getSenderUid() {
            return senderUid;
        }
    }
}
