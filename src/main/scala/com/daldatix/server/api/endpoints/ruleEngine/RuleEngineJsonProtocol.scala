/*
 * Provides the implicit spray-json format for rule-engine status, with the snake-case JSON support
 * mixed in.
 */
package com.daldatix.server.api.endpoints.ruleEngine

import com.daldatix.apidata.json.{ JsonProtocol, SnakeCaseSprayJsonSupport }
import spray.json._

trait RuleEngineJsonProtocol extends JsonProtocol with SnakeCaseSprayJsonSupport {

  implicit val ruleEngineStatusFormat = jsonFormat1(RuleEngineStatus)
}
