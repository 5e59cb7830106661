/*
 * Describes configuration parameters as typed defaults; each descriptor holds a default value and
 * returns the tag, string or double, matching it.
 */
package com.daldatix.server.rules.library.yamlrules

/**
 * Sealed: every implementation sits in this file, so matches can be exhaustiveness-checked.
 */
sealed trait ConfigurationParameterDescriptor {
  def parameterType : ConfigurationParameterType
}

sealed trait ConfigurationParameterType

case object StringParameterType extends ConfigurationParameterType
case object DoubleParameterType extends ConfigurationParameterType

case class StringConfigurationParameterDescriptor(defaultValue: String) extends ConfigurationParameterDescriptor {
  override def parameterType: ConfigurationParameterType = StringParameterType
}

case class DoubleConfigurationParameterDescriptor(defaultValue: Double) extends ConfigurationParameterDescriptor {
  override def parameterType: ConfigurationParameterType = DoubleParameterType
}
