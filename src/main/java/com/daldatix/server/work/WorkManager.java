package com.daldatix.server.work;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface WorkManager {
	/**
	 * Throws WorkException if the pool for prio rejects the work.
	 */
	public void scheduleWork(WorkPriority prio, Work work) throws WorkException;

	/**
	 * Stops accepting new work. Already queued tasks still run.
	 */
	public void shutdown() throws WorkException;
	
    /**
     * Submits a value-returning task for execution and returns a Future representing the pending results of the task. 
     * The Future's get method will return the task's result upon successful completion.
     * 
     *
     * @param prio  thread priority
     * @param task  the task to submit
     *
     * @return a Future representing pending completion of the task
     *
     * @throws WorkException  if the task cannot be scheduled for execution
     */        
     public <T> Future<T> submitWork(WorkPriority prio, Callable<T> task) throws WorkException;
	
}
