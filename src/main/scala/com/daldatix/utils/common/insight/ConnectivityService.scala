package com.daldatix.utils.common.insight

import java.util.{Timer, TimerTask}

import com.daldatix.utils.common.api.cloud.gateway.CloudFileStoreApi
import com.daldatix.utils.common.insight.ConnectivityService._
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success}

/**
  * This component is used to check if the Insight cloud is in offline mode or not, and caching this information.
  *
  * @param apiClient Api client for the Insight service to get the offline settings
  */
class ConnectivityService(apiClient: CloudFileStoreApi) extends StrictLogging {

	/**
	 * The first check runs one minute after construction, then repeats every hour on the named
	 * timer thread.
	 */
	val timer = new Timer("isOfflineTimer", true).schedule(new TimerTask() {
		override def run(): Unit = {
			checkIfOffline()
		}
	}, MINUTE, HOUR)
	/**
	 * Starts as true, so isOffline reports offline until the first successful check, about a
	 * minute after construction.
	 */
	@volatile private var lastIsOfflineResponse = true

	private def checkIfOffline(): Unit = {
		apiClient.isOffline().onComplete {
			case Success(bool) => lastIsOfflineResponse = bool.toBoolean

			// A failed request counts as offline, so events are held back rather than sent.
			case Failure(ex) => {
				lastIsOfflineResponse = true
				logger.error("Request for isOffline failed, {}", ex)
			}
		}(ExecutionContext.Implicits.global)
	}

	def isOffline(): Boolean = {
		lastIsOfflineResponse
	}
}

object ConnectivityService {
	def apply(apiClient: CloudFileStoreApi) = new ConnectivityService(apiClient)

	val MINUTE = 60000L
	/**
	 * 60,000 ms × 60 = 3,600,000 ms.
	 */
	val HOUR = MINUTE * 60
}
