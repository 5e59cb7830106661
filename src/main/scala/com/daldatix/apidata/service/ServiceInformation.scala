/*
 * Immutable record holding a service's IP address string, integer port and heartbeat value, mixed
 * with InputValidator.
 */
package com.daldatix.apidata.service

import com.daldatix.apidata.InputValidator

case class ServiceInformation(
                               ipAddress: String,
                               port: Int,
                               heartbeat: Int) extends InputValidator
