package com.daldatix.server.sensor.snmp.agent;

import com.daldatix.server.utils.io.DebugUtils;
import com.daldatix.server.work.Work;
import com.daldatix.server.work.WorkException;
import com.daldatix.server.work.WorkManager;
import com.daldatix.server.work.WorkPriority;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.util.ThreadFactory;
import org.snmp4j.util.WorkerTask;

/**
 * A thread factory that runs tasks through the work manager we want to use. This allows us to make sure
 *  threads are allocated from our own thread pool.
 *
 */
public class JavaEeThreadFactory implements ThreadFactory {

    private final static Logger logger = LoggerFactory.getLogger(JavaEeThreadFactory.class);
	
	/**
	 * The WorkManager that would be used to manage the threads of our task.
	 */
	WorkManager workManager;
	
	/**
	 * The constructor is package-private, so only classes in this package, such as DaldatixAgent,
	 * can create the factory.
	 */
	JavaEeThreadFactory(WorkManager workManager) {
		this.workManager = workManager;
	}
	
	/*
	 * The name of the thread and the daemon flag are not used here.
	 */
	@Override
	public WorkerTask createWorkerThread(String name, WorkerTask taskToWrap, boolean daemon) {
		return new JavaEeWorkerTask(name, taskToWrap);
	}
	
	/**
	 * A wrapping class that will implement the functionality provided by {@link WorkerTask} while scheduling
	 *  the wrapped task on the {@link WorkManager}.
	 *
	 */
	private class JavaEeWorkerTask implements WorkerTask {

		WorkerTask taskToWrap;
		
		private JavaEeWorkerTask(String name, WorkerTask taskToWrap) {
			this.taskToWrap = taskToWrap;
		}
		
		@Override
		public void interrupt() {
			// Delegated to the wrapped task, not handled through the WorkManager.
			taskToWrap.interrupt();
		}

		@Override
		public void join() throws InterruptedException {
			// Delegated to the wrapped task, not handled through the WorkManager.
			taskToWrap.join();
		}

		@Override
		public void terminate() {
			// Delegated to the wrapped task, not handled through the WorkManager.
			taskToWrap.terminate();
		}

		@Override
		public void run() {
			// Returns as soon as the work is scheduled; the wrapped task then runs on a
			// WorkManager thread, not the caller's.
			try {
				workManager.scheduleWork(WorkPriority.MEDIUM, new Work() {

					@Override
					public void release() {
						// Do nothing
					}

					@Override
					public void run() {
						taskToWrap.run();
					}});
			} catch (WorkException e) {
				// A scheduling failure is logged and not rethrown, so the wrapped task never runs
				// and the caller is not told.
				DebugUtils.logError(logger, "Exception while starting SNMP4J work.", e);
			}
		}
	}
}
