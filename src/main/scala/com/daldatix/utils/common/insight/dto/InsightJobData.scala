/*
 * Carries one job's identity, type, status, times and parameters as an insight event for the job
 * table, flattening every field into a JSON string or number.
 */
package com.daldatix.utils.common.insight.dto

import com.daldatix.apidata.job.{JobStatus, JobType}
import com.daldatix.apidata.job.JobStatus.JobStatus
import com.daldatix.apidata.job.JobType.JobType
import com.daldatix.utils.common.insight.InsightEvent
import org.joda.time.DateTime
import spray.json.{JsNumber, JsObject, JsString}

case class InsightJobData(instanceId: String,
                          jobId: String,
                          jobType: JobType,
                          status: JobStatus,
                          createDateTime: DateTime,
                          modifiedDateTime: DateTime,
                          message: Option[String],
                          parameters: Map[String, String]) extends InsightEvent {
  override def tableKey: String = "job"

  override def toJsonObject(): JsObject = {
    JsObject("Instance_UID" -> JsString(instanceId),
      "Job_UID" -> JsString(jobId),
      "Job_Type" -> JsString(JobType.value(jobType)),
      "Status" -> JsString(JobStatus.value(status)),
      "Created_DateTime" -> JsNumber(createDateTime.getMillis),
      "Last_Modified_DateTime" -> JsNumber(modifiedDateTime.getMillis),
      "Message" -> JsString(message.getOrElse("")),
      "Parameters" -> JsString(parameters.toString())
    )
  }
}
