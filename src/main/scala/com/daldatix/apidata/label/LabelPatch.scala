package com.daldatix.apidata.label

import com.daldatix.apidata.InputValidator

/**
 * Partial update of a label.
 */
case class LabelPatch(name: Option[String] = None, deviceIds: Option[Set[String]] = None) extends InputValidator
