package com.daldatix.server.work;

/**
 * Interface for receiving blocking statistics from a thread pool.
 */
public interface BlockingAwareThreadPool
{
	/**
	 * Called when a task is first refused, before any retry.
	 */
	void onInitialRejection (Runnable task);
	void onFinalAccept (Runnable task);
	void onFinalRejection (Runnable task);
}
