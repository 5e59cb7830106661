package com.daldatix.apidata.appmonitoring

import com.daldatix.apidata.appmonitoring.HealthCheckStatus.{HealthCheckAttribute, Status}

/**
 * The overall health of the application and the result of each of its checks.
 */
case class HealthCheckStatus(status: Status, attributes: Seq[HealthCheckAttribute])

object HealthCheckStatus {

  sealed abstract class Status(val asString: String)

  case object UP extends Status("UP")

  case object ERROR extends Status("ERROR")

  /**
   * The result of one named check; message is the check's message, if it gave one.
   */
  case class HealthCheckAttribute(name: String, status: Status, message: Option[String])
}
