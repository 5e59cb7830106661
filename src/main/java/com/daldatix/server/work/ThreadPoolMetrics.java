/*
 * Registers five metrics for one ThreadPoolExecutor in a registry owned by this instance. Three
 * gauges read the executor live each time they are reported, and two counters are moved by
 * ThreadPool's blocking callbacks. When the configuration enables logging, a Log4jReporter writes
 * the registry to the com.daldatix.metrics logger at a fixed interval in milliseconds. release()
 * stops that reporter and unregisters all five names.
 */
package com.daldatix.server.work;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.daldatix.utils.common.boot.config.TypesafeConfiguration;
import com.daldatix.utils.common.instrument.Log4jReporter;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

public class ThreadPoolMetrics
{
	public final Gauge<Integer> activeTasks;
	public final Counter totalBlocked;
	public final Counter currentBlocked;
	public final Gauge<Long> completedTasks;
	public final Gauge<Long> pendingTasks;
	/**
	 * Each instance owns its registry, so names only need to be unique per pool; poolName prefixes
	 * them, so ActiveTasks for the pool MEDIUM is registered as "MEDIUM.ActiveTasks".
	 */
	private MetricRegistry metricRegistry = new MetricRegistry();
	private String poolName;
	private Log4jReporter reporter;

	public ThreadPoolMetrics (final ThreadPoolExecutor executor, String poolName, TypesafeConfiguration config)
	{
		this.poolName = poolName;

		this.activeTasks = metricRegistry.register(MetricRegistry.name(poolName, "ActiveTasks"), new Gauge<Integer>()
		{
			@Override
			public Integer getValue ()
			{
				return executor.getActiveCount();
			}
		});

		// totalBlocked only rises. currentBlocked goes up on an initial rejection and down on the
		// final accept or rejection, so it counts tasks that are still waiting.
		this.totalBlocked = metricRegistry.register(MetricRegistry.name(poolName, "TotalBlockedTasks"), new Counter());
		this.currentBlocked = metricRegistry.register(MetricRegistry.name(poolName, "CurrentlyBlockedTasks"), new Counter());

		this.completedTasks = metricRegistry.register(MetricRegistry.name(poolName, "CompletedTasks"), new Gauge<Long>()
		{
			@SuppressWarnings("synthetic-access")
			@Override
			public Long getValue ()
			{
				return executor.getCompletedTaskCount();
			}
		});

		this.pendingTasks = metricRegistry.register(MetricRegistry.name(poolName, "PendingTasks"), new Gauge<Long>()
		{
			@SuppressWarnings("synthetic-access")
			@Override
			public Long getValue ()
			{
				// Submitted minus completed, which counts both queued and running tasks; both
				// executor counts are approximate while the pool is busy.
				return executor.getTaskCount() - executor.getCompletedTaskCount();
			}
		});

		// This key must be present in the configuration; the interval key is read only when
		// logging is enabled.
		if (config.getBoolean("work-thread-pool.log.enabled"))
		{
			reporter = Log4jReporter.forRegistry(metricRegistry)
			       .outputTo(LoggerFactory.getLogger("com.daldatix.metrics"))
			       .convertRatesTo(TimeUnit.SECONDS)
			       .convertDurationsTo(TimeUnit.MILLISECONDS)
			       .build();
			
			// The reporter is kept so that release() can stop it.
			reporter.start(config.getLong("work-thread-pool.log.interval"), TimeUnit.MILLISECONDS);
		}
	}

	@SuppressWarnings("synthetic-access")
	public void release ()
	{
		if (reporter != null)
		{
			reporter.stop();
			reporter = null;
		}
		metricRegistry.remove(MetricRegistry.name(poolName, "ActiveTasks"));
		metricRegistry.remove(MetricRegistry.name(poolName, "PendingTasks"));
		metricRegistry.remove(MetricRegistry.name(poolName, "CompletedTasks"));
		metricRegistry.remove(MetricRegistry.name(poolName, "TotalBlockedTasks"));
		metricRegistry.remove(MetricRegistry.name(poolName, "CurrentlyBlockedTasks"));
	}
}
