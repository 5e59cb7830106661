package com.daldatix.apidata.label

import com.daldatix.apidata.InputValidator

/**
 * Request to create a user label, with the devices it starts with.
 */
case class CreateLabel(name: String, deviceIds: Option[Set[String]] = None) extends InputValidator
