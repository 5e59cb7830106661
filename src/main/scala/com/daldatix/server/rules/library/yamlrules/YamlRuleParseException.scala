package com.daldatix.server.rules.library.yamlrules

import net.jcazevedo.moultingyaml._
import net.jcazevedo.moultingyaml.DefaultYamlProtocol._

// ****************
// * Parse errors *
// ****************

case class YamlRuleParseException(msg: String) extends Exception(msg)
