package com.daldatix.server.work;

/**
 * This Class is the base for any job/task that is able to execute on the thread pool.
 * 
 */
public interface Work extends Runnable {
	
	/**
	 * Cleanup hook for the task. Nothing in ThreadPool calls it.
	 */
	public void release();
		
	}
