package com.daldatix.server.liveconfiguration

/**
  * The basic unit of any current live configuration. The sub-class is dependant on the structure of the configuration (hierarchical vs. simple)
  */
abstract class LiveConfigValue {
  /**
   * Each case class supplies this as an override val. Hierarchical sub-values sit in a Set, so
   * equal values collapse into one. Two values with the same name but different content are both
   * kept.
   */
  val name: String
}

/**
  * Defines the terminal node of live configuration values. The value is deliberately a String type so we an support (currently) all eventualities
  * without needing to worry about mapping and serializing complex types.
  * @param name the name of the configuration value
  * @param value the value of the configuration value as a string representation
  */
case class LiveConfigSimpleValue(override val name: String, value: String) extends LiveConfigValue()

/**
  * A configuration value that contains further, nested, sub-values
  * @param name the name of the configuration value
  * @param subValues the set of sub values that make up this instances values
  */
case class LiveConfigHierarchicalValue(override val name: String, subValues: Set[LiveConfigValue]) extends LiveConfigValue()
