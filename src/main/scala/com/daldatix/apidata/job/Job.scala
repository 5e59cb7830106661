/*
 * Models background jobs as an immutable sealed hierarchy, with enumerations for job type and
 * status that convert to and from their string names. Parsing is lenient: unknown type strings
 * become UNDEFINED and unknown status strings become UNKNOWN. Companion apply overloads take the
 * status as a string and either create a new job with a random UUID and current timestamps, or
 * rebuild one from a stored id and timestamps. Each concrete job fixes its jobType in code instead
 * of storing it.
 */
package com.daldatix.apidata.job

import java.util.UUID

import com.daldatix.apidata.job.JobStatus.JobStatus
import com.daldatix.apidata.job.JobType.JobType
import org.joda.time.DateTime

object JobType extends Enumeration {
  type JobType = Value
  val ADD_DEVICE, UNDEFINED = Value

  def value(jobType: JobType) : String = jobType match {
    case ADD_DEVICE => "ADD_DEVICE"
    case UNDEFINED => "UNDEFINED"
  }

  /**
   * Matching is exact and case-sensitive, so "add_device" or any other text yields UNDEFINED.
   */
  def fromValue(jobType: String): JobType = jobType match {
    case "ADD_DEVICE" => ADD_DEVICE
    case _ => UNDEFINED
  }
}

object JobStatus extends Enumeration {
  type JobStatus = Value
  val IN_PROGRESS, FAILED, SUCCESS, UNKNOWN = Value

  def value(jobType: JobStatus) : String = jobType match {
    case JobStatus.IN_PROGRESS => "IN_PROGRESS"
    case JobStatus.FAILED => "FAILED"
    case JobStatus.SUCCESS => "SUCCESS"
    case JobStatus.UNKNOWN => "UNKNOWN"
  }

  /**
   * Matching is exact; "UNKNOWN" itself and any other text, such as "DONE", fall through to
   * UNKNOWN.
   */
  def fromValue(value: String): JobStatus = value match {
    case "IN_PROGRESS" => IN_PROGRESS
    case "FAILED" => FAILED
    case "SUCCESS" => SUCCESS
    case _ => UNKNOWN
  }

  /**
   * SUCCESS and UNKNOWN return true; IN_PROGRESS and FAILED return false.
   */
  def isFinalStatus(status: JobStatus) : Boolean = status match {
    case JobStatus.IN_PROGRESS => false
    case JobStatus.FAILED => false
    case JobStatus.UNKNOWN | JobStatus.SUCCESS => true
  }
}

/**
 * Being sealed, every implementation lives in this file, so matches on Job can be checked for
 * exhaustiveness.
 */
sealed trait Job {
  def id: String

  def jobType: JobType

  def status: JobStatus

  def message: Option[String]

  def createdAt: DateTime

  def lastModified: DateTime

  def parameters: Map[String, String]
}

object AddDeviceJob {
  /**
   * createdAt and lastModified come from two separate now() calls, so they can differ by a few
   * milliseconds.
   */
  def apply(deviceId: String, status: String, message: Option[String], parameters: Map[String, String]): AddDeviceJob =
    AddDeviceJob(id = UUID.randomUUID().toString,
      deviceId = deviceId,
      status = JobStatus.fromValue(status),
      message = message,
      createdAt = DateTime.now(),
      lastModified = DateTime.now(),
      parameters = parameters)

  /**
   * Keeps the given id and timestamps; it differs from the case-class apply only in taking status
   * as a string.
   */
  def apply(id: String, deviceId: String, status: String, message: Option[String],
            createdAt: DateTime, lastModified: DateTime, parameters: Map[String, String]): AddDeviceJob =
    AddDeviceJob(id = id,
      deviceId = deviceId,
      status = JobStatus.fromValue(status),
      message = message,
      createdAt = createdAt,
      lastModified = lastModified,
      parameters = parameters)

}

case class AddDeviceJob(id: String, deviceId: String, status: JobStatus, message: Option[String],
                        createdAt: DateTime, lastModified: DateTime, parameters: Map[String, String]) extends Job {
  /**
   * The type comes from the class and is never a constructor argument, so it always matches the
   * subclass.
   */
  override def jobType: JobType = JobType.ADD_DEVICE
}

object UndefinedJob {
  /**
   * Same two factories as AddDeviceJob, without a device id.
   */
  def apply(status: String, message: Option[String], parameters: Map[String, String]): UndefinedJob =
    UndefinedJob(id = UUID.randomUUID().toString,
      status = JobStatus.fromValue(status),
      message = message,
      createdAt = DateTime.now(),
      lastModified = DateTime.now(),
      parameters = parameters)

  def apply(id: String, status: String, message: Option[String],
            createdAt: DateTime, lastModified: DateTime, parameters: Map[String, String]): UndefinedJob =
    UndefinedJob(id = id,
      status = JobStatus.fromValue(status),
      message = message,
      createdAt = createdAt,
      lastModified = lastModified,
      parameters = parameters)

}

case class UndefinedJob(id: String, status: JobStatus, message: Option[String],
                        createdAt: DateTime, lastModified: DateTime, parameters: Map[String, String]) extends Job {
  override def jobType: JobType = JobType.UNDEFINED
}
