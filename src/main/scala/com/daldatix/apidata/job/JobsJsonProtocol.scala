/*
 * Converts job requests and jobs to and from JSON through spray-json formats that become implicit
 * wherever this trait is mixed in. The patch format accepts only an "action" string naming RETRY,
 * in any letter case. The job format reads id and job_type from the top level, and status,
 * timestamps, message and device id from a nested "job" object. It builds an AddDeviceJob or an
 * UndefinedJob and writes the same shape back.
 */
package com.daldatix.apidata.job

import org.joda.time.DateTime
import spray.json._
import com.daldatix.apidata.json.JsonProtocol

trait JobsJsonProtocol extends JsonProtocol {

  implicit object JobPatchFormat extends RootJsonFormat[JobPatch] {

    override def read(json: JsValue): JobPatch = {
      json.asJsObject.getFields("action") match {
        // Both "retry" and "Retry" give RETRY because the input is upper-cased before it is
        // compared with the enumeration name; a missing or non-string action, or any other word,
        // throws IllegalArgumentException.
        case Seq(JsString(action)) if action.toUpperCase == JobAction.RETRY.toString => JobPatch(JobAction.RETRY)
        case _                                                                       => throw new IllegalArgumentException
      }
    }

    override def write(obj: JobPatch): JsValue = {
      JsObject(
        "action" -> JsString(obj.action.toString)
      )
    }
  }

  implicit object JobFormat extends RootJsonFormat[Job] {
    val TYPE = "job_type"
    val ID = "id"
    val STATUS = "status"
    val LAST_MODIFIED = "last_modified"
    val CREATED = "created_at"
    val PARAMETERS = "parameters"
    val MESSAGE = "message"
    val DEVICE_ID = "device_id"
    val JOB = "job"

    /**
     * Yields the text only when exactly one JsString was found; a number or JsNull gives None.
     */
    def convertToString(values: Seq[JsValue]): Option[String] = {
      values match {
        case Seq(JsString(message)) => Some(message)
        case _                      => None
      }
    }

    override def read(json: JsValue): Job = {
      val jsonObject = json.asJsObject
      // head throws when there is no "job" field, and the .get calls below throw when created_at,
      // last_modified or status is absent or not a string.
      val jobObject = jsonObject.getFields(JOB).head.asJsObject
      val created = new DateTime(convertToString(jobObject.getFields(CREATED)).get)
      val lastModified = new DateTime(convertToString(jobObject.getFields(LAST_MODIFIED)).get)
      val status: String = convertToString(jobObject.getFields(STATUS)).get
      // A JsNull message, as write emits for None, reads back as None.
      val message: Option[String] = jobObject.getFields(MESSAGE) match {
        case Seq() => None
        case other => convertToString(other)
      }
      val opDeviceId: Option[String] = jobObject.getFields(DEVICE_ID) match {
        case Seq() => None
        case other => convertToString(other)
      }

      // Any other shape, such as a numeric id, matches neither case and throws MatchError.
      json.asJsObject.getFields(ID, TYPE) match {
        case Seq(JsString(id), JsString(jobType)) if jobType == JobType.ADD_DEVICE.toString => {
          // Fails on opDeviceId.get when device_id is absent; the trailing map always starts
          // empty.
          AddDeviceJob(id, opDeviceId.get, status, message, created, lastModified, Map.empty[String, String])
        }
        case Seq(JsString(id), JsString(_)) => {
          UndefinedJob(id, status, message, created, lastModified, Map.empty[String, String])
        }
      }
    }

    override def write(job: Job): JsValue = {
      job match {
        case addDeviceJob: AddDeviceJob => {
          JsObject(
            ID -> JsString(addDeviceJob.id),
            TYPE -> JsString(addDeviceJob.jobType.toString),
            JOB -> JsObject(
              STATUS -> JsString(addDeviceJob.status.toString),
              DEVICE_ID -> JsString(addDeviceJob.deviceId),
              MESSAGE -> addDeviceJob.message.map((j: String) => JsString(j)).getOrElse(JsNull),
              CREATED -> JsString(addDeviceJob.createdAt.toString),
              LAST_MODIFIED -> JsString(addDeviceJob.lastModified.toString)
            )
          )
        }
        // These jobs are written without device_id.
        case _ => {
          JsObject(
            ID -> JsString(job.id),
            TYPE -> JsString(job.jobType.toString),
            JOB -> JsObject(
              STATUS -> JsString(job.status.toString),
              MESSAGE -> job.message.map((j: String) => JsString(j)).getOrElse(JsNull),
              CREATED -> JsString(job.createdAt.toString),
              LAST_MODIFIED -> JsString(job.lastModified.toString)
            )
          )
        }
      }
    }
  }
}
