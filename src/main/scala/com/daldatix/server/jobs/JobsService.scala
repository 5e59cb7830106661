/*
 * Tracks device add jobs kept by the DAO: it creates them as in progress, marks them succeeded or
 * failed, and retries unfinished ones by asking the collector manager to add the device again.
 * Success, failure and creation re-read the job and send the stored status to the insights logger.
 * Retry wraps lookup and checks in a Try, so errors come back as a Failure holding one of the
 * exceptions declared at the end.
 */
package com.daldatix.server.jobs

import com.daldatix.apidata.device.Device
import com.daldatix.apidata.job.{AddDeviceJob, Job, JobStatus}
import com.daldatix.server.devices.DeviceService
import com.daldatix.server.sensor.Manager
import com.daldatix.server.taskmanager.CollectorManager
import com.daldatix.server.jobs.dao.JobsDao
import com.daldatix.utils.common.SequenceHelper._
import com.daldatix.utils.common.insight.InsightsLogger
import com.daldatix.utils.common.insight.dto.InsightJobData
import org.joda.time.DateTime

import scala.util.Try

class JobsService(deviceService: DeviceService, collectorManager: CollectorManager, jobsDao: JobsDao, insightsLogger: InsightsLogger) {

  /**
   * Later instants compare as greater, so the newest createdAt is the maximum.
   */
  implicit def dateTimeOrdering: Ordering[DateTime] = Ordering.fromLessThan(_ isBefore _)

  /**
    * Fetch a device's latest job from the persistency, and retrieve its id in case status is not final.
    *
    * @param deviceId The device id to fetch it's latest non-completed job
    * @return The device latest not completed job
    */
  def getLatestNonCompletedJobOfDevice(deviceId: String): Option[String] = {
    val jobs: Seq[Job] = jobsDao.findJobsByParameters(Map("deviceId" -> deviceId))

    // keep only AddDeviceJob entries and take the latest one by createdAt field
    val addDeviceJobs: Seq[AddDeviceJob] = jobs.collect { case j: AddDeviceJob => j }

    // Only the newest job counts: if it is final, the result is None even when an older job is
    // still open. No add-device jobs also gives None.
    maxByOption(addDeviceJobs, (a: AddDeviceJob) => a.createdAt)
      .flatMap(latestJob => if (!JobStatus.isFinalStatus(latestJob.status)) Some(latestJob.id) else None)
  }

  def success(jobId: String): Unit = {
    jobsDao.updateStatus(jobId, JobStatus.SUCCESS)
    // Clears any message left by an earlier failure.
    jobsDao.updateMessage(jobId, null)
    // The report is sent only if the job can still be read, and it carries the status after both
    // updates.
    jobsDao.get(jobId).foreach(reportToInsight(_))
  }

  def failure(jobId: String, deviceId: String, message: String): Unit = {
    jobsDao.updateStatus(jobId, JobStatus.FAILED)
    jobsDao.updateMessage(jobId, message)
    jobsDao.get(jobId).foreach(reportToInsight(_))
  }

  /**
   * Exceptions thrown inside retryJob also end up as a Failure.
   */
  def retry(jobId: String): Try[Job] = Try {
    val job = jobsDao.get(jobId)
    if(job.isEmpty) {
      throw JobNotFoundException(s"job '$jobId' not found")
    }

    retryJob(job.get)
  }

  def createAddDeviceJob(device: Device): Option[Job] = {
    val job = jobsDao.create(AddDeviceJob(deviceId = device.id,
      status = JobStatus.value(JobStatus.IN_PROGRESS),
      message = None,
      parameters = Map("deviceId"->device.id)))
    // A report is sent only when the DAO returned the created job.
    job.foreach(reportToInsight(_))
    job
  }

  def findJobById(jobId: String): Option[Job] = jobsDao.get(jobId)

  def findAllJobs(): Seq[Job] = jobsDao.findAll()

  private def retryAddDeviceJob(addDeviceJob: AddDeviceJob): AddDeviceJob = {
    deviceService.findDeviceById(addDeviceJob.deviceId) match {
      // A retry needs a non-final job status and a device that has never been seen. A device that
      // fails either check falls to the last case.
      case Some(device) if !JobStatus.isFinalStatus(addDeviceJob.status) && !device.lastSeen.isDefined =>
        collectorManager.retryAddDevice(device.asDeviceInfo)

        updateRetry(addDeviceJob.id)
        // Re-reads the job so the caller gets the reset status. The get throws if the job is gone,
        // and retry turns that into a Failure.
        jobsDao.get(addDeviceJob.id).get.asInstanceOf[AddDeviceJob]
      case None => throw InvalidJobParametersException(s"device '${addDeviceJob.deviceId}' not found")
      case _ => throw InvalidJobException(s"can not restart job due to the job status or device status")
    }
  }

  private def updateRetry(jobId: String): Unit = {
    // Unlike success and failure, this reset is not reported to insights.
    jobsDao.updateStatus(jobId, JobStatus.IN_PROGRESS)
    jobsDao.updateMessage(jobId, null)
  }

  private def retryJob(job: Job): Job = {
    job match {
      case addDeviceJob: AddDeviceJob => retryAddDeviceJob(addDeviceJob)
      case _ => throw UndefinedJobException(s"job '${job.id}' is undefined and can not be retried")
    }
  }

  private def reportToInsight(job: Job): Unit = {
    job match {
      // The job's deviceId is added to the reported parameters and replaces any existing
      // "deviceId" entry.
      case job: AddDeviceJob =>
        insightsLogger.append(InsightJobData(
          Manager.getCustomerId(),
          job.id,
          job.jobType,
          job.status,
          job.createdAt,
          job.lastModified,
          job.message,
          job.parameters + ("deviceId" -> job.deviceId)
        ))
      case _ =>
        insightsLogger.append(InsightJobData(
          Manager.getCustomerId(),
          job.id,
          job.jobType,
          job.status,
          job.createdAt,
          job.lastModified,
          job.message,
          job.parameters
        ))
    }
  }
}

/**
 * Thrown by retry when no job has the given id.
 */
case class JobNotFoundException(message: String) extends Exception(message)
case class UndefinedJobException(message: String) extends Exception(message)
case class InvalidJobParametersException(message: String) extends Exception(message)
case class InvalidJobException(message: String) extends Exception(message)
