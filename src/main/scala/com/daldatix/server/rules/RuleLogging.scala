package com.daldatix.server.rules

import com.daldatix.utils.common.logging.PerItemLogging

/**
 * rules should extend this trait when they need to log. It will provide the loggers, one per rule name.
 */
trait RuleLogging {

  protected def generalRuleLog() = ruleLog("general")

  protected def ruleLog(name: String) = RuleLogging.LOGGING.getLogger(name)

  protected def ruleLog(metadata: RuleMetadata) = RuleLogging.LOGGING.getLogger(metadata.name)

  protected def ruleLog(rule: Rule) = RuleLogging.LOGGING.getLogger(rule.metadata.name)

}

object RuleLogging {
  /**
   * One instance shared by every rule. Every overload passes a plain name string, so a Rule, its
   * metadata and that name all get a logger for the same name.
   */
  private val LOGGING = new PerItemLogging("RULES_FILES", "rules", "rule_", "rule-name")
}
