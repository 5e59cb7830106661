/*
 * Reloads all rules. It creates them with the factory, stops the scheduler and deletes stored
 * rules, then schedules each rule unless disabled or a system rule, and stores it. A non-fatal
 * failure on one rule is logged and the rest still load.
 */
package com.daldatix.server.rules.manager

import com.daldatix.server.rules.RuleLogging
import com.daldatix.server.rules.dao.CompositeRulesDao
import com.daldatix.server.rules.manager.factory.RuleFactory
import com.daldatix.server.rules.manager.jobs.RuleScheduler

import scala.util.control.NonFatal

class RuleLoader(factory: RuleFactory,
                 ruleScheduler: RuleScheduler,
                 rulesDao: CompositeRulesDao) extends RuleLogging {

  def load(rulesOverwriteDirectory: String, rulesYamlBaseDir: String) = {
    val rules = factory.create(rulesOverwriteDirectory, rulesYamlBaseDir)

    // The factory runs first, so if creation throws, the current schedule and stored rules stay
    // intact.
    ruleScheduler.stop()
    rulesDao.deleteAll()

    val disabledRules = rulesDao.getDisabledRules()
    rules.foreach(rule => {
      try {
        if (!disabledRules.contains(rule.metadata.name) && !rule.isSystemRule) {
          ruleScheduler.schedule(rule)
        }
        // Rules are stored even when not scheduled. If scheduling throws, the rule is not stored.
        rulesDao.create(rule)

      } catch {
        case NonFatal(e) =>
          generalRuleLog.error(s"Failed to load rule: ${rule.metadata.name}", e)
          ruleLog(rule).error("Failed to load rule", e)
      }
    })
  }
}
