package com.daldatix.server.rules.manager.jobs

import java.util.concurrent.ConcurrentHashMap

import com.daldatix.server.rules.Rule
import com.daldatix.server.rules.manager.RuleExecutor
import com.daldatix.server.rules.manager.alerts.RuleAlertsProducer
import org.quartz.SchedulerException
import org.slf4j.LoggerFactory

/**
 * Knows how to create rule jobs for given rules.
 */
class RuleJobFactory(ruleExecutor: RuleExecutor, ruleAlertsProducer: RuleAlertsProducer) {
  private val logger = LoggerFactory.getLogger(classOf[RuleJobFactory])

  /**
   * Keyed by rule name, so adding a rule with an existing name replaces the earlier one.
   */
  private val nameToRule = new ConcurrentHashMap[String, Rule]()

  /**
   * After clearing, newJob throws for every job name until rules are added again.
   */
  def cleanRules(): Unit = {
    nameToRule.clear()
  }

  def addRule(rule: Rule): Unit = {
    nameToRule.put(rule.metadata.name, rule)
  }

  /**
   * Creates a new rule job.
   *
   * @param jobName The name of the job, according to the job details.
   *
   * @throws SchedulerException In case of a problem creating the job.
   */
  def newJob(jobName: String): RuleJob = nameToRule.get(jobName) match {
      // A missing name yields null, which fails this type pattern and falls through to the error
      // case. Each call builds a new RuleJob, so jobs never share an interrupt flag.
      case rule: Rule => new RuleJob(rule, ruleExecutor, ruleAlertsProducer)

      case _ =>
        val message = s"Factory doesn't contain a rule with the name '$jobName'"
        logger.error(message)
        throw new SchedulerException(message)
    }
}
