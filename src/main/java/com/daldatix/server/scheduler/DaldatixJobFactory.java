package com.daldatix.server.scheduler;

import com.daldatix.server.rules.manager.jobs.RuleJobFactory;
import com.daldatix.server.sensor.ProcessJob;
import com.daldatix.server.sensor.logic.ProcessManager;

import org.quartz.Job;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.simpl.SimpleJobFactory;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;

/**
 * A factory of Quartz jobs that properly links them to our needs.<br/>
 * <br/>
 * Jobs in the processes group become a {@link ProcessJob} bound to the {@link ProcessManager}, jobs in the rules
 * group are created by the {@link RuleJobFactory}, and any other job is created by Quartz's
 * {@link SimpleJobFactory}.
 */
public class DaldatixJobFactory implements JobFactory {

    /**
     * Jobs whose group is missing or not an DaldatixSchedulerGroup fall back to Quartz's reflective
     * creation from the job class.
     */
    private SimpleJobFactory simpleFactory = new SimpleJobFactory();


    private RuleJobFactory ruleFactory;

    /**
     * The {@link ProcessManager} instance in charge of executing the processes.
     */
    private ProcessManager processManager;

    /**
     * Constructor.
     */
    public DaldatixJobFactory(RuleJobFactory ruleFactory, ProcessManager processManager) {
        this.ruleFactory = ruleFactory;
        this.processManager = processManager;
    }

    @Override
    public Job newJob(TriggerFiredBundle bundle, Scheduler scheduler) throws SchedulerException {
        final String groupName = bundle.getJobDetail().getKey().getGroup();
        // A null group means the name is not a known DaldatixSchedulerGroup; it is routed to the
        // simple factory rather than failing.
        final DaldatixSchedulerGroup group = DaldatixSchedulerGroup.getByName(groupName);

        if (group == null) {
            return simpleFactory.newJob(bundle, scheduler);
        } else {
            switch (group) {
                case PROCESSES:
                    // The job class stored in the job detail is not used here; every
                    // processes-group job becomes a ProcessJob bound to the one shared
                    // ProcessManager.
                    return new ProcessJob(processManager);
                case RULES:
                    // Rule jobs are looked up by job name alone, so the name must be what the rule
                    // factory expects.
                    return ruleFactory.newJob(bundle.getJobDetail().getKey().getName());
                default:
                    // Only reached if a group is added to the enum without a case here.
                    return simpleFactory.newJob(bundle, scheduler);
            }
        }
    }
}
