/*
 * Routes tasks to a ThreadPool chosen by WorkPriority. The constructor builds the MEDIUM pool from
 * the sizes on that constant. scheduleWork and submitWork look up the pool and hand the task over,
 * turning a missing pool or a RejectedExecutionException into WorkException. shutdown stops every
 * registered pool.
 */
package com.daldatix.server.work;

import com.daldatix.utils.common.boot.config.TypesafeConfiguration;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkManagerImpl implements WorkManager{

	private static final Logger logger = LoggerFactory.getLogger(WorkManagerImpl.class);
	/**
	 * Only MEDIUM is registered. get() for any other priority returns null, and such
	 * requests are refused with a WorkException.
	 */
	private ConcurrentMap<WorkPriority, ThreadPool> executionPools = null;

	public WorkManagerImpl (TypesafeConfiguration config)
	{
		this.executionPools = new ConcurrentHashMap<WorkPriority, ThreadPool>();
		this.executionPools.put(WorkPriority.MEDIUM, new ThreadPool(WorkPriority.MEDIUM.name(), WorkPriority.MEDIUM.getSize().getCoreSize(),
				WorkPriority.MEDIUM.getSize().getMaxSize(), WorkPriority.MEDIUM.getSize().getQueueSize(), config));
		logger.info("work manager setup is complete");
	}

	@Override
	public void scheduleWork (WorkPriority prio, Work work) throws WorkException
	{
		if (null == this.executionPools)
			throw new WorkException("schedule Work while objects are not initialized\n");

		try
		{
			// The WorkException for a missing pool is not caught by the RejectedExecutionException
			// handler and reaches the caller as thrown.
			ThreadPool pool = this.executionPools.get(prio);
			if (null == pool)
				throw new WorkException("schedule Work has no pool for priority " + prio + "\n");
			// The returned Future is discarded, so any exception thrown by the work stays inside
			// it and is not reported here.
			pool.scheduleWork(work);
		}
		catch (RejectedExecutionException ex)
		{
			// The pool rejects a task when its queue is full and it already runs its maximum
			// number of threads, or after shutdown.
			logger.error("failed to schedule work " + work.toString());
			throw new WorkException("schedule Work rejected for " + work.getClass() + "\n" + ex.getMessage());
		}
	}

	@Override
	public void shutdown () throws WorkException
	{
		if (null == this.executionPools)
			throw new WorkException("shutdown Work while objects are not initialized\n");

		for (WorkPriority prio: this.executionPools.keySet())
		{
			// ThreadPoolExecutor.shutdown refuses new tasks but does not wait; queued and running
			// tasks still finish.
			this.executionPools.get(prio).shutdown();
		}
	}

	@Override
	public <T> Future<T> submitWork (WorkPriority prio, Callable<T> callable) throws WorkException
	{
		if (null == this.executionPools)
			throw new WorkException("schedule Work while objects are not initialized\n");

		try
		{
			ThreadPool pool = this.executionPools.get(prio);
			if (null == pool)
				throw new WorkException("submit Work has no pool for priority " + prio + "\n");
			return pool.submit(callable);
		}
		catch (RejectedExecutionException ex)
		{
			logger.error("failed to submit work " + callable.toString());
			throw new WorkException("submit Work rejected for " + callable.getClass() + "\n" + ex.getMessage());
		}
	}

}
