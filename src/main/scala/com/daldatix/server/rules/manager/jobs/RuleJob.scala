/*
 * Runs one rule as a Quartz job: each firing evaluates the rule at the fire time and hands the
 * evaluation to the alerts producer, logging and swallowing non-fatal errors; after interrupt,
 * later firings return at once.
 */
package com.daldatix.server.rules.manager.jobs

import com.daldatix.server.rules.manager.RuleExecutor
import com.daldatix.server.rules.manager.alerts.RuleAlertsProducer
import com.daldatix.server.rules.{ Rule, RuleLogging }
import org.quartz.{ InterruptableJob, JobExecutionContext }

import scala.util.control.NonFatal

/**
 * @param rule The rule
 */
case class RuleJob(rule: Rule, ruleExecutor: RuleExecutor, ruleAlertsProducer: RuleAlertsProducer) extends InterruptableJob with RuleLogging {
  /**
   * Volatile so an interrupt from another thread is seen by the next execute; an evaluation
   * already running is not stopped.
   */
  @volatile
  private var shouldRun = true

  override def execute(context: JobExecutionContext): Unit = execute(context.getFireTime.getTime)

  def execute(timestamp: Long): Unit = {
    if (!shouldRun) {
      return
    }

    try {
      ruleLog(rule).info("Evaluation started")

      val evaluation = ruleExecutor.execute(rule, timestamp)

      ruleLog(rule).info("Finished evaluation, handling alerts")

      ruleAlertsProducer.handleAlerts(evaluation, rule.metadata, timestamp)
      ruleLog(rule).info("Done")
    } catch {
      case NonFatal(e) => ruleLog(rule).error("An error occurred during the execution", e)
    }
  }

  override def interrupt(): Unit = {
    ruleLog(rule).info(s"Rule job of was interrupted");
    shouldRun = false
  }
}
