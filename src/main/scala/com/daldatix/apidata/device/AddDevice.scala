/*
 * Holds the input for adding a device: a required name and IP address string plus optional tags,
 * labels, id and parameters, mixing in InputValidator.
 */
package com.daldatix.apidata.device

import com.daldatix.apidata.InputValidator

case class AddDevice(name: String,
                     ipAddress: String,
                     tags: Option[Map[String, String]],
                     labels: Option[Set[String]],
                     id: Option[String],
                     parameters: Option[Map[String, String]]) extends InputValidator
