/*
 * Declares a three-value enumeration: SpecificSet, GlobalSet and RuleDefault.
 */
package com.daldatix.server.rules.config

object ConfigurationParameterSource extends Enumeration {
  type ConfigurationParameterSource = Value
  val SpecificSet, GlobalSet, RuleDefault = Value
}
