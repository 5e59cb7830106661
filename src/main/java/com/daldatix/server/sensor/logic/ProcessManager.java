/*
 * Keeps background processes by display name, schedules them and runs them on demand. Processes
 * are registered only from the constructor, before start. start hands each one to the scheduler
 * once, and shutdown stops that scheduler and clears it so that start can run again later.
 * triggerProcess runs a process through ProcessExecutor, which first asks
 * tryRegisterProcessIsBeingExecuted, so nothing runs before start, during shutdown, or when the
 * process itself declines. A separate atomic counter tallies executed queries.
 */
package com.daldatix.server.sensor.logic;

import com.google.common.collect.Maps;
import com.daldatix.apidata.time.TimeSpan;
import com.daldatix.server.GenericUtils;
import com.daldatix.server.scheduler.ProcessScheduler;
import com.daldatix.server.sensor.logic.processes.scheduledreports.CollectAndSendAnalyticsReport;
import com.daldatix.server.utils.io.DebugUtils;
import com.daldatix.server.work.Work;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessManager {

	private static final Logger logger = LoggerFactory.getLogger(ProcessManager.class);
	private ProcessScheduler scheduler;
	public static final String DALDATIX_PACKAGE_FILTER = "com.daldatix";
	/**
	 * Keyed by getName(); a second process with the same name replaces the first.
	 */
	private final Map<String, DaldatixProcess> processes;
	/**
	 * started and isShuttingDown gate registration, scheduling and execution together; see start,
	 * shutdown and tryRegisterProcessIsBeingExecuted.
	 */
	private boolean started;
	private boolean isShuttingDown;
	private long lastProcessTriggerDate;
	/**
	 * Atomic, so callers on any thread can count without a lock.
	 */
	private AtomicLong queryTicker = new AtomicLong(0);

	public ProcessManager(String insightDirectory, Boolean disableInsightUpload) {
		this.processes = Maps.newHashMap();
		this.started = false;
		logger.info("Identifying processes...");
		// With the upload disabled no process is registered and the empty-registry check is never
		// reached, so construction still succeeds with no processes.
		if (disableInsightUpload) {
			logger.info("ProcessManager do not register insight upload process.");
		}else {
			logger.info("ProcessManager register insight upload process.");
			registerKnownProcesses(insightDirectory);
		}
		logger.info("ProcessManager init complete.");
	}

	public void start(ProcessScheduler schedulerService) {
		// A second start while already started is ignored, so processes are not scheduled twice
		// within one run.
		if (this.started) {
			return;
		}
		this.started = true;
		this.scheduler = schedulerService;
		for (DaldatixProcess process : this.processes.values()) {
			process.schedule(this.scheduler);
		}
	}
	
	public void shutdown() {
		try {
			// Stays true for the duration of doShutdown, so tryRegisterProcessIsBeingExecuted
			// refuses runs in the meantime.
			this.isShuttingDown = true;
			if (this.scheduler != null) {
				this.scheduler.doShutdown();
			}
			this.started = false;
			this.isShuttingDown = false;
		} finally {
			// Cleared even if doShutdown throws; in that case started and isShuttingDown keep the
			// values set before the throw.
			this.scheduler = null;
		}
	}
	
	public void registerQueryExecuted() {
	    queryTicker.incrementAndGet();
    }

    public long getTotalQueriesExecuted() {
	    return queryTicker.get();
    }

	/**
	 * Matches the exact runtime class, so a subclass instance is not returned for its parent
	 * class; the cast holds because the classes are equal, and null means no match.
	 */
	public <T extends DaldatixProcess> T getProcessByClass(Class<T> processClass) {
		synchronized (this.processes) {
			for (DaldatixProcess process : this.processes.values()) {
				if (process.getClass() == processClass) {
					return (T) process;
				}
			}
			return null;
		}
	}

	public void triggerProcess(String processUniqueName) {
		// TODO: provide a more informative response in case the process by id is not found
		this.lastProcessTriggerDate = System.currentTimeMillis();
		// An unknown name gives null here, and the trigger is then skipped.
		DaldatixProcess process = this.processes.get(processUniqueName);
		if (process == null) {
			logger.warn("Cannot trigger process " + processUniqueName + ": no such process is registered.");
			return;
		}
		// The executor applies the same start, shutdown and canBeExecutedNow gate as any other
		// run; a one-second span and a log label are passed to timedExecution.
		ProcessExecutor executor = new ProcessExecutor(process, this);
		GenericUtils.timedExecution(executor, TimeSpan.fromSeconds(1), logger, "Triggering process " + process.getName());
	}

	public DaldatixProcess[] getProcesses() {
		// Returns a new array, so changing it leaves the registry intact; the order follows the
		// hash map.
		return this.processes.values().toArray(new DaldatixProcess[this.processes.size()]);
	}

	/**
	 * canBeExecutedNow is evaluated last, so a process is only asked once the manager is started
	 * and not shutting down.
	 */
	boolean tryRegisterProcessIsBeingExecuted(DaldatixProcess process) {
		// TODO: we can have a timeout / watchdog here for killing async processes. in case the user doesn't do it himself.
		return !this.isShuttingDown && this.started && process.canBeExecutedNow();
	}

	/**
	 * Called from the executor's finally after every allowed run; the body keeps no state.
	 */
	void unregisterProcessIsBeingExecuted(DaldatixProcess process) {
	}
	
	private void registerKnownProcesses(String insightDirectory) {
		try {
			logger.info(String.format("Using %s as class loader.", getClass().getClassLoader().getClass().getName()));
		    long start = System.currentTimeMillis();
		    int counter = 1;

		    // Any failure here aborts construction with a RuntimeException, as does ending up with
		    // an empty registry.
		    registerProcess(new CollectAndSendAnalyticsReport(insightDirectory));
			
			long totalMs = System.currentTimeMillis() - start;
			logger.info("[ClassList] Found " + counter + " Processes in " + totalMs + " ms.");
		}catch(Exception e) {
			DebugUtils.logError(logger, "Exception during process search.", e);
			throw new RuntimeException(e);
		}
		
		if (this.processes.size() == 0) {
			throw new RuntimeException("No processes found!");
		}
		logger.info(String.format("Loaded %s processes successfully.", this.processes.size()));
	}
	
	private void registerProcess(DaldatixProcess newProcess) throws Exception {		
		// Ignored once started and for null, so the registry stays fixed while processes are
		// scheduled.
		if (!this.started && newProcess != null) {
			this.processes.put(newProcess.getName(), newProcess);
		}
	}

	/**
	 * Needs start to have run: before it, or after shutdown, the scheduler field is null. The same
	 * holds for isProcessRegistered.
	 */
	public void rescheduleIndefinitely(DaldatixProcess process, TimeSpan issueTimeClock) {
		this.scheduler.rescheduleIndefinitely(process, issueTimeClock);
	}


	public boolean isProcessRegistered(DaldatixProcess process) {
		return this.scheduler.isProcessRegistered(process);
	}

	public boolean isStarted() {
		return this.started;
	}

	class ProcessExecutor implements Work {

		DaldatixProcess processToExecute;
		ProcessManager processManager;

		public ProcessExecutor(DaldatixProcess processToExecute, ProcessManager processManager) {
			this.processToExecute = processToExecute;
			this.processManager = processManager;
		}

		@Override
		public void run() {
			logger.debug(String.format("Executor for %s started", this.processToExecute.getName()));
			// Refused runs skip both execute and the finally, so unregister is only called for
			// runs that were allowed.
			if (this.processManager.tryRegisterProcessIsBeingExecuted(this.processToExecute)) {
				try {
					logger.debug(String.format("Executor for %s has been allowed to execute", this.processToExecute.getName()));
					long startCpuTime = 0;
					logger.debug(String.format("Executing %s", this.processToExecute.getName()));
					this.processToExecute.execute();
					logger.debug(String.format("Execution of %s is complete", this.processToExecute.getName()));
				} catch (Exception ex) {
					// Any exception from execute, InterruptedException included, is logged and
					// swallowed so the calling thread carries on.
					DebugUtils.logError(logger, "Exception when executing process", ex);
				} finally {
					this.processManager.unregisterProcessIsBeingExecuted(this.processToExecute);
				}
			}
		}

		@Override
		public void release() {
		}

	}
}
