/*
 * Serves the rules REST endpoints as one akka-http route tree, and every leaf hands its work to
 * RulesService. Requests under the rules prefix branch by path into the paged list, a single rule,
 * its pattern exclusions, manual runs, and its configurations with their parameters. Each leaf
 * unmarshals its JSON body into a case class from the companion object and wraps the service call
 * in ok or noContent, passing a timer name. The companion holds the path segments, query names,
 * paging defaults and timer names, so a renamed path segment changes both matching and timer
 * labels.
 */
package com.daldatix.server.api.endpoints.rules

import akka.http.scaladsl.server.Route
import com.daldatix.apidata.InputValidator
import com.daldatix.server.api.endpoints.rules.RulesApiV1._
import com.daldatix.server.common.AlertNotificationSettings
import com.daldatix.server.rules.service.RulesService
import com.daldatix.server.rules.service.RulesService.{ ParameterModification, RuleDisableModification }
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.rest.Pagination._
import com.daldatix.utils.common.rest.RestApi

import scala.concurrent.ExecutionContext

class RulesApiV1(rulesService: RulesService, val metricMeasurer: MetricMeasurer) extends RestApi
  with RulesJsonProtocol {

  /**
   * Alternatives joined by ~ are tried in order, so a request that does not match one branch falls
   * through to the next branch rather than failing immediately.
   */
  override def routes(implicit ec: ExecutionContext): Route =
    pathPrefix(RULES_PREFIX) {
      pathEndOrSingleSlash {
        get {
          // Every query parameter is optional. For example, GET rules?text=cpu becomes getRules(1,
          // 50, false, Some("cpu")), using the companion defaults for page and page size.
          parameters(PAGE_PARAMETER_NAME.as[Int] ? DEFAULT_PAGE, PER_PAGE_PARAMETER_NAME.as[Int] ? DEFAULT_PAGE_SIZE,
            OVERRIDDEN_QUERY_PARAM.as[Boolean] ? false, TEXT_QUERY_PARAM.as[String] ? "") {
              (page, perPage, onlyOverridden, text) =>
                ok(TIMER_GET_RULES) {
                  // An empty text value becomes None, so omitting text and sending text= both mean
                  // no text filter.
                  rulesService.getRules(page, perPage, onlyOverridden, Some(text).filter(_.nonEmpty))
                }
            }
        }
      } ~
        pathPrefix(Segment) { ruleId =>
          // This matches only the exact rule path, with or without a trailing slash. Deeper paths
          // such as exclusions or configuration skip this block and reach the pathPrefix
          // alternatives below.
          pathEndOrSingleSlash {
            get {
              // A result that marshals to an empty response becomes a rejection, so a rule id with
              // no rule ends as not found instead of an empty success.
              rejectEmptyResponse {
                ok(TIMER_GET_RULE) {
                  rulesService.getRule(ruleId)
                }
              }
            } ~ patch {
              // The body carries only the disable modification, which is passed unchanged to
              // updateRule.
              entity(as[PatchRule]) { patch =>
                ok(TIMER_PATCH_RULE) {
                  rulesService.updateRule(ruleId, patch.disable)
                }
              }
            }
          } ~ pathPrefix(PATTERN_EXCLUSIONS_PREFIX) {
            pathEndOrSingleSlash {
              post {
                // All three fields of PostExclusion are required, so a body missing any of them
                // fails to unmarshal.
                entity(as[PostExclusion]) {
                  case PostExclusion(pattern, devices, labels) =>
                    ok(TIMER_POST_EXCLUSION) {
                      rulesService.createRuleExclusion(ruleId, pattern, devices, labels)
                    }
                }
              } ~ get {
                ok(TIMER_GET_EXCLUSION) {
                  rulesService.getRuleExclusions(ruleId)
                }
              }
            } ~ pathPrefix(LongNumber) { exclusionId =>
              // The exclusion id must be numeric because LongNumber rejects other segments, so
              // those requests never reach delete or patch.
              pathEndOrSingleSlash {
                delete {
                  noContent(TIMER_DELETE_EXCLUSION) {
                    rulesService.deleteRuleExclusion(ruleId, exclusionId)
                  }
                } ~ patch {
                  // Unlike post, this branch answers with noContent, so a successful update
                  // returns no body.
                  entity(as[PatchExclusion]) {
                    case PatchExclusion(pattern, devices, labels) =>
                      noContent(TIMER_PATCH_EXCLUSION) {
                        rulesService.updateRuleExclusion(ruleId, exclusionId, pattern, devices, labels)
                      }
                  }
                }
              }
            }
          } ~ pathPrefix(RUN_PREFIX) {
            pathEndOrSingleSlash {
              post {
                entity(as[PostRunRule]) { post =>
                  noContent(TIMER_GET_RUN) {
                    // The run offset comes from the body, and the case class default for it is 0.
                    rulesService.runRule(ruleId, post.timeOffeset)
                  }
                }
              }
            }
          } ~ pathPrefix(CONFIGURATION_PREFIX) {
            pathEndOrSingleSlash {
              post {
                // Creating a configuration needs only a name, and the service result is returned
                // in the body.
                entity(as[PostConfiguration]) {
                  case PostConfiguration(name) =>

                    ok(TIMER_POST_CONFIGURATION) {
                      rulesService.createConfiguration(ruleId, name)
                    }
                }
              }
            } ~ pathPrefix(LongNumber) { configurationId =>
              pathEndOrSingleSlash {
                get {
                  ok(TIMER_GET_CONFIGURATION) {
                    rulesService.getConfiguration(ruleId, configurationId)
                  }
                } ~ patch {
                  entity(as[PatchConfiguration]) {
                    // Every field is optional, so clients send only what they want to change and
                    // the rest stay None.
                    case PatchConfiguration(newName, resetToDefault, severity, action, parameters, labels, devices, customInstructions) =>
                      noContent(TIMER_PATCH_CONFIGURATION) {
                        // A missing resetParameters is read as false, so the parameters are reset
                        // only when the client explicitly sends true.
                        rulesService.updateConfiguration(ruleId, configurationId, newName, resetToDefault.getOrElse(false),
                          severity, action, parameters, labels, devices, customInstructions)
                      }
                  }
                } ~ delete {
                  noContent(TIMER_DELETE_CONFIGURATION) {
                    rulesService.deleteConfiguration(ruleId, configurationId)
                  }
                }
              } ~ pathPrefix(PARAMETER_PREFIX) {
                // The parameter id is taken as a free text segment, unlike the numeric
                // configuration id.
                pathPrefix(Segment) { parameterId =>
                  get {
                    ok(TIMER_GET_PARAMETER) {
                      rulesService.getConfigurationParameter(ruleId, configurationId, parameterId)
                    }
                  }
                }
              }
            }
          }
        }
    }
}

object RulesApiV1 {
  private[rules] val RULES_PREFIX = "rules"
  private[rules] val CONFIGURATION_PREFIX = "configuration"
  private[rules] val RUN_PREFIX = "run"
  private[rules] val PARAMETER_PREFIX = "parameter"
  private[rules] val PATTERN_EXCLUSIONS_PREFIX = "exclusions"
  private[rules] val OVERRIDDEN_QUERY_PARAM = "only-overridden"
  private[rules] val TEXT_QUERY_PARAM = "text"
  /**
   * Pages are numbered from 1 by default, and 50 items per page are used when per-page is absent.
   */
  private[rules] val DEFAULT_PAGE = 1
  private[rules] val DEFAULT_PAGE_SIZE = 50

  //Timers
  private[rules] val TIMER_GET_RULES = s"$RULES_PREFIX.get"
  /**
   * Timer names put the literal :Segment where the path has an id, so every rule id shares one
   * timer per operation instead of creating a timer per id.
   */
  private[rules] val TIMER_GET_RULE = s"$RULES_PREFIX.:Segment.get"
  private[rules] val TIMER_PATCH_RULE = s"$RULES_PREFIX.:Segment.patch"

  private[rules] val TIMER_POST_CONFIGURATION = s"$RULES_PREFIX.:Segment.$CONFIGURATION_PREFIX.post"
  private[rules] val TIMER_GET_CONFIGURATION = s"$RULES_PREFIX.:Segment.$CONFIGURATION_PREFIX.:Segment.get"
  private[rules] val TIMER_GET_RUN = s"$RULES_PREFIX.:Segment.$RUN_PREFIX.:Segment.get"
  private[rules] val TIMER_PATCH_CONFIGURATION = s"$RULES_PREFIX.:Segment.$CONFIGURATION_PREFIX.:Segment.patch"
  private[rules] val TIMER_DELETE_CONFIGURATION = s"$RULES_PREFIX.:Segment.$CONFIGURATION_PREFIX.:Segment.delete"
  private[rules] val TIMER_GET_PARAMETER = s"$RULES_PREFIX.:Segment.$CONFIGURATION_PREFIX.:Segment.$PARAMETER_PREFIX.:Segment.get"

  private[rules] val TIMER_GET_EXCLUSION = s"$RULES_PREFIX.:Segment.exclusion.get"
  private[rules] val TIMER_POST_EXCLUSION = s"$RULES_PREFIX.:Segment.exclusion.post"
  private[rules] val TIMER_PATCH_EXCLUSION = s"$RULES_PREFIX.:Segment.exclusion.:Segment.patch"
  private[rules] val TIMER_DELETE_EXCLUSION = s"$RULES_PREFIX.:Segment.exclusion.:Segment.delete"

  case class PatchRule(disable: RuleDisableModification) extends InputValidator

  case class PostConfiguration(name: String)

  case class PostRunRule(timeOffeset: Long = 0)

  /**
   * Every field defaults to None, so an empty object is a valid patch body.
   */
  case class PatchConfiguration(
    name: Option[String] = None,
    resetParameters: Option[Boolean] = None,
    severity: Option[ParameterModification[AlertSeverity]] = None,
    action: Option[ParameterModification[AlertNotificationSettings]] = None,
    parameters: Option[Set[ParameterModification[String]]] = None,
    labels: Option[Set[Long]] = None,
    devices: Option[Set[String]] = None,
    customInstructions: Option[String] = None)

  case class PostExclusion(
    pattern: String,
    devices: Set[String],
    labels: Set[Long])

  /**
   * Same shape as PostExclusion. A patch must resend pattern, devices and labels in full because
   * none of them is optional.
   */
  case class PatchExclusion(
    pattern: String,
    devices: Set[String],
    labels: Set[Long])
}
