package com.daldatix.server.collector

import com.daldatix.apidata.collector.Collector

/**
 * Finds the active collectors for an IP address.
 */
trait ActiveCollectorFinder {
	/**
	 * An empty list means no collector is active for this address.
	 */
	def findActiveCollectors(ip: String): List[Collector]
}
