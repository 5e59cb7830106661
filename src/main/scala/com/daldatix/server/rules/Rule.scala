package com.daldatix.server.rules

import com.daldatix.ruleengine.StatusTree
import com.daldatix.ruleengine.expressions.Expression
import com.typesafe.scalalogging.Logger

/**
 * A rule the engine schedules and evaluates: its metadata, and the expression tree that yields
 * its statuses.
 */
trait Rule {
  /**
   * Passed on to the status trees a rule builds.
   */
  implicit val logger: Logger = Logger(getClass)

  def metadata: RuleMetadata

  def expressionTree(context: RuleContext): Expression[StatusTree]

  def isSystemRule: Boolean = false
}
