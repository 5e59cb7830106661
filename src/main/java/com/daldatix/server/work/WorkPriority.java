/*
 * Lists the work priorities, and each constant carries the PoolSize used to build its ThreadPool.
 */
package com.daldatix.server.work;

public enum WorkPriority {
	
	/**
	 * 200 core threads, at most 400 threads, and up to 10000 queued tasks.
	 */
	MEDIUM (200, 400, 10000);
    private PoolSize poolSize;
	
	 private static String createPropertyString (String prio, String sizeParameter)
	    {
	        StringBuilder sb = new StringBuilder();
	        // Example: ("medium", "corePoolSize") gives "work-thread-pool.medium.corePoolSize".
	        sb.append("work-thread-pool").append(".").append(prio).append(".").append(sizeParameter);
	        
	        return sb.toString();
	    }
	
	private WorkPriority (int corePoolSize, int maxPoolSize, int queueSize) {
        this.poolSize = new PoolSize(corePoolSize,maxPoolSize,queueSize);
    }
	
    public PoolSize getSize() {
        return poolSize;
    }

}
