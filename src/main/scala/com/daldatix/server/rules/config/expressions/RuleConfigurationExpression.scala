/*
 * Expands each device scope produced by an inner expression into one scope per rule configuration
 * set that applies to that device. Each eval loads the rule's modified configuration sets once and
 * requires exactly one global set. Then, for each device, it picks the specific sets that list the
 * device, falling back to the global set unless that fallback is disabled.
 */
package com.daldatix.server.rules.config.expressions

import com.daldatix.ruleengine.Scope.{Scope, ScopeValueHelper}
import com.daldatix.ruleengine.expressions.{EvaluationException, Expression}
import com.daldatix.server.common._
import com.daldatix.server.rules.config.ConfigurationSetService

case class RuleConfigurationExpression(rule: String, configurationSetService: ConfigurationSetService, deviceScopes: Expression[Set[Scope]], disableGlobalRuleSet: Boolean) extends Expression[Set[Scope]] {

  import RuleConfigurationExpression._

  override def eval(time: Long): Set[Scope] = {
    // Loaded before any device scope is evaluated, so a bad global count throws even when
    // deviceScopes yields nothing.
    val ruleConfiguration = selectRuleConfiguration()

     deviceScopes.eval(time).flatMap(scope => {
      val deviceId = scope.getDeviceId.getOrElse(throw new EvaluationException(s"No device ID in scope: $scope"))
      val deviceConfigurations = getDeviceConfigurations(ruleConfiguration, deviceId)
       if (!disableGlobalRuleSet && deviceConfigurations.isEmpty) throw new EvaluationException(s"No configuration set found for rule '$rule', a rule must have at least global configuration set.")
      // A device listed in two specific sets yields two scopes, one per set.
      deviceConfigurations.map(configuration => scope.withConfiguration(configuration))
    })
  }

  override def args: Set[Expression[_]] = Set(deviceScopes)

  private def selectRuleConfiguration(): RuleConfiguration = {
    def hasExactlyOneGlobal(set: Set[GlobalRuleConfigurationSet]) = set.size == 1

    val configurationSets = configurationSetService.getAllOfRule(rule, onlyModified = true)

    val globals: Set[GlobalRuleConfigurationSet] = configurationSets.collect {
      case set: GlobalRuleConfigurationSet => set
    }
    val specifics: Set[SpecificRuleConfigurationSet] = configurationSets.collect {
      case set: SpecificRuleConfigurationSet => set
    }

    // Zero globals or two globals both throw, even when disableGlobalRuleSet is true.
    if (!hasExactlyOneGlobal(globals)) throw new EvaluationException(s"A rule must have only one global configuration set, found $globals for rule '$rule'")

    RuleConfiguration(globalSet = globals.head, specificSets = specifics)
  }

  private def getDeviceConfigurations(ruleConfiguration: RuleConfiguration, deviceId: String): Set[RuleConfigurationSet] = {
    // Widening to RuleConfigurationSet lets all three branches share one return type.
    val specificsWithDevice = ruleConfiguration.specificSets.filter(_.allDeviceIds.contains(deviceId)).toSet[RuleConfigurationSet]
    if (specificsWithDevice.nonEmpty)
      specificsWithDevice
    else if (!disableGlobalRuleSet)
      Set(ruleConfiguration.globalSet)
    else
      // With the fallback disabled, a device in no specific set contributes no scopes and simply
      // disappears from the result.
      Set()
  }

}

object RuleConfigurationExpression {
  private case class RuleConfiguration(globalSet: GlobalRuleConfigurationSet, specificSets: Set[SpecificRuleConfigurationSet])
}
