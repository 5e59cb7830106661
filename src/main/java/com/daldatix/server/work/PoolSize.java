/*
 * Immutable holder for the core thread count, maximum thread count and queue capacity that
 * WorkPriority attaches to a constant and WorkManagerImpl passes to ThreadPool.
 */
package com.daldatix.server.work;

/**
 * Holds the core, maximum and queue sizes of a work thread pool.
 */
public class PoolSize
{
    private final int corePoolSize;
    private final int maxPoolSize;
    private final int queueSize;
    public static final String WORK_THREAD_POOL = "work-thread-pool";
    public static final String LOW_STR = "low";
    public static final String MED_STR = "medium";
    public static final String IMM_STR = "immediate";

    
    public static final String CORE_SIZE = "corePoolSize";
    public static final String MAX_SIZE = "maxPoolSize";
    public static final String QUEUE_SIZE = "queueSize";
    
    /**
     * No checks are made here; ThreadPoolExecutor and LinkedBlockingQueue reject invalid sizes
     * when the pool is built.
     */
    public PoolSize (int corePoolSize, int maxPoolSize, int queueSize)
    {
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.queueSize = queueSize;
    }
    
    public int getCoreSize() {
		return corePoolSize;
	}

	public int getMaxSize() {
		return maxPoolSize;
	}

	public int getQueueSize() {
		return queueSize;
	}
}
