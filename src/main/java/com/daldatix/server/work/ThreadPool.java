package com.daldatix.server.work;

import com.daldatix.utils.common.boot.config.TypesafeConfiguration;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A {@link ThreadPoolExecutor} with a bounded queue, named threads and blocking statistics.
 */
public class ThreadPool extends ThreadPoolExecutor implements BlockingAwareThreadPool
{
	private ThreadPoolMetrics workMetrics;

	public ThreadPool (String threadPoolName, int corePoolSize, int maximumPoolSize, int queueSize, TypesafeConfiguration config)
	{
		// Only queueSize of tasks may be waiting for execution
		// Idle threads are removed after 60 seconds.
		// Uses a NamedThreadFactory with the threadPoolName given in the constructor
		// Uses the AbortPolicy policy making the pool reject jobs that can't be queued.
		super(corePoolSize, maximumPoolSize, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(queueSize),
				new NamedThreadFactory(threadPoolName, Executors.defaultThreadFactory()), new ThreadPoolExecutor.AbortPolicy());

		this.workMetrics = new ThreadPoolMetrics(this, threadPoolName, config);
		// Core threads also expire after 60 idle seconds, so an idle pool can shrink to zero
		// threads.
		allowCoreThreadTimeOut(true);
	}

	// -- Work metrics getters
	// These methods are meant to be used for monitoring.
	public long getCompletedTasks ()
	{
		return getCompletedTaskCount();
	}

	public long getPendingTasks ()
	{
		// Counts both queued and running tasks. Both counts are approximate under concurrency.
		return getTaskCount() - getCompletedTaskCount();
	}

	public long getTotalBlockedTasks ()
	{
		return this.workMetrics.totalBlocked.getCount();
	}

	public long getCurrentlyBlockedTasks ()
	{
		return this.workMetrics.currentBlocked.getCount();
	}

	public int getCoreThreads ()
	{
		return getCorePoolSize();
	}

	public void setCoreThreads (int number)
	{
		setCorePoolSize(number);
	}

	public int getMaximumThreads ()
	{
		return getMaximumPoolSize();
	}

	public void setMaximumThreads (int number)
	{
		setMaximumPoolSize(number);
	}

	// -- BlockingAwareThreadPool
	@Override
	public void onInitialRejection (Runnable task)
	{
		this.workMetrics.totalBlocked.inc();
		this.workMetrics.currentBlocked.inc();
	}

	@Override
	public void onFinalAccept (Runnable task)
	{
		this.workMetrics.currentBlocked.dec();
	}

	@Override
	public void onFinalRejection (Runnable task)
	{
		this.workMetrics.currentBlocked.dec();
	}

	/**
	 * Throws RejectedExecutionException when the queue is full and all maxPoolSize threads are
	 * busy.
	 */
	public Future<?> scheduleWork (final Work work) throws RejectedExecutionException
	{
		return this.submit(work);
	}
	  /**
	   * Access the internal metrics.
	   *
	   * @return the internal metrics.
	   */
	public final ThreadPoolMetrics getWorkMetrics() {
	     return this.workMetrics;
	 }
	// -- NamedThreadFactory
	private static class NamedThreadFactory implements ThreadFactory
	{
		private final ThreadFactory threadFactory;// The realThreadFactory. In this case the default.
		private String namePrefix;

		/**
		 * Creates a new NamedThreadFactory based on the given name and factory.
		 *
		 * @param name         The name prefix to use on each thread.
		 * @param threadFactory The actual thread factory to delegate to.
		 */
		private NamedThreadFactory (final String name, final ThreadFactory threadFactory)
		{
			this.threadFactory = threadFactory;
			this.namePrefix = name;
		}

		/**
		 * Creates a new thread via the delegate threadFactory, renaming it to have the desired name prefix.
		 */
		@Override
		public Thread newThread (final Runnable r)
		{
			final Thread thread = this.threadFactory.newThread(r);
			final String name = thread.getName();
			
			// Example: prefix MEDIUM and default name pool-1-thread-3 give MEDIUM-pool-1-thread-3.
			thread.setName(this.namePrefix + "-" + name);
			
			return thread;
		}

	}

}
