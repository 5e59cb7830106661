package com.daldatix.utils.common.yaml

import net.jcazevedo.moultingyaml._

import scala.util.Try

/**
 * Parses YAML text into moultingyaml values.
 */
class YamlParser() {
  def parse(raw: String): Try[YamlValue] = Try(raw.parseYaml)
}
