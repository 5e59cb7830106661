/*
 * Serves a read-only HTTP endpoint at rule_engine/status that reports whether the process manager
 * has started, returning it as a single enabled flag.
 */
package com.daldatix.server.api.endpoints.ruleEngine

import akka.http.scaladsl.server.{Directives, Route}
import com.daldatix.server.api.endpoints.ruleEngine.RuleEngineApiV1._
import com.daldatix.server.sensor.logic.ProcessManager
import com.daldatix.utils.common.instrument.AkkaHttpInstrumentation
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.rest.RestApi
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.{ExecutionContext, Future}

class RuleEngineApiV1(processManager: ProcessManager, val metricMeasurer: MetricMeasurer)
  extends RestApi
    with Directives
    with StrictLogging
    with RuleEngineJsonProtocol
    with AkkaHttpInstrumentation {

  override protected def routes(implicit ec: ExecutionContext): Route = {
    pathPrefix(RULE_ENGINE_PREFIX) {
      getStatusRoute
    }
  }

  def getStatusRoute(implicit ec: ExecutionContext): Route = {
    // pathPrefix also matches longer paths, so a GET to rule_engine/status/anything gets the same
    // answer.
    pathPrefix("status") {
      get {
        // The flag is read inside a Future on the implicit execution context, and onSuccess
        // completes the request once it resolves.
        val ruleEngineStatus = Future {
          processManager.isStarted
        }
        onSuccess(ruleEngineStatus) {
          status => complete(RuleEngineStatus(status))
        }
      }
    }
  }
}

object RuleEngineApiV1 {
  private val RULE_ENGINE_PREFIX = "rule_engine"
}

/**
 * enabled mirrors processManager.isStarted at the time of the request.
 */
case class RuleEngineStatus(enabled: Boolean)
