package com.daldatix.server.sensor;

import com.daldatix.server.sensor.logic.ProcessManager;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * A quartz job which triggers the execution of a Process on the quartz scheduler.
 *
 */
public class ProcessJob implements Job {

	private final ProcessManager processManager;

	/**
	 * Constructor.
	 */
	public ProcessJob(ProcessManager processManager) {
		this.processManager = processManager;
	}

	/**
	 * Execute this job. Called by the quartz scheduler.
	 */
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// The Quartz job name is used as the process name, so jobs must be scheduled under keys
		// that match process names.
		String processName = context.getJobDetail().getKey().getName();
		processManager.triggerProcess(processName);
	}

}
