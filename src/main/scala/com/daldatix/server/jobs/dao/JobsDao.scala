/*
 * Declares the persistence contract for jobs: reading them in bulk, filtered by parameters or by
 * id, inserting add-device jobs, and changing a stored job's status or message.
 */
package com.daldatix.server.jobs.dao

import com.daldatix.apidata.job.JobStatus.JobStatus
import com.daldatix.apidata.job.{ AddDeviceJob, Job }
import scalikejdbc.{ AutoSession, DBSession }

trait JobsDao {

  /**
   * Every method takes an implicit DBSession defaulting to AutoSession, so callers can pass a
   * transaction session to group calls.
   */
  def findAll()(implicit session: DBSession = AutoSession): Seq[Job]

  def findJobsByParameters(parameters: Map[String, String])(implicit session: DBSession = AutoSession): Seq[Job]

  def get(id: String)(implicit session: DBSession = AutoSession): Option[Job]

  def create(job: AddDeviceJob)(implicit session: DBSession = AutoSession): Option[AddDeviceJob]

  def updateStatus(id: String, status: JobStatus)(implicit session: DBSession = AutoSession): Unit

  def updateMessage(id: String, message: String)(implicit session: DBSession = AutoSession): Unit
}
