/*
 * Stores jobs in the Postgres job table through ScalikeJDBC and turns rows back into API job
 * objects. JobEntity maps a result row to a flat record, and SqlJobsDao routes every read through
 * selectJobs, which filters a select over alias j and converts each row with toJob. Writes key on
 * the job id parsed as a UUID, and status or message updates also stamp lastModified with the
 * current time.
 */
package com.daldatix.server.jobs.dao

import java.util.UUID

import com.daldatix.apidata.job.JobStatus.JobStatus
import com.daldatix.apidata.job._
import com.daldatix.server.db.PostgresqlExtensions
import org.joda.time.DateTime
import scalikejdbc._

import scala.collection.JavaConverters._

case class JobEntity(id: String, jobType: String, status: String, message: Option[String], createdAt: DateTime, lastModified: DateTime, parameters: Map[String, String])

object JobEntity extends SQLSyntaxSupport[JobEntity] {

  override val tableName = "job"

  def apply(jobEntity: ResultName[JobEntity])(rs: WrappedResultSet): JobEntity = {
    val id = rs.string(jobEntity.field("id"))
    val jobType = rs.string(jobEntity.field("jobType"))
    val status = rs.string(jobEntity.field("status"))
    val message = rs.stringOpt(jobEntity.field("message"))
    val createdAt = rs.jodaDateTime(jobEntity.field("createdAt"))
    val lastModified = rs.jodaDateTime(jobEntity.field("lastModified"))
    // The driver may hand back the parameters column as a Scala or a Java map
    val parameters = rs.anyOpt(jobEntity.field("parameters")) match {
      // A NULL parameters column gives an empty map.
      case None => Map[String, String]()
      case Some(parametersMap: Map[String, String]) => parametersMap
      case Some(parametersMap: java.util.Map[String, String]) => parametersMap.asScala.toMap
      // Any other value type is also read as an empty map.
      case _ => Map[String, String]()
    }

    JobEntity(id, jobType, status, message, createdAt, lastModified, parameters)
  }

  def apply(jobEntity: SyntaxProvider[JobEntity])(rs: WrappedResultSet): JobEntity = apply(jobEntity.resultName)(rs)
}

class SqlJobsDao extends JobsDao with PostgresqlExtensions {
  /**
   * Table alias used by selectJobs; the write methods shadow it with plain column names from
   * JobEntity.column.
   */
  val j = JobEntity.syntax("j")

  override def findAll()(implicit session: DBSession): Seq[Job] = {
    selectJobs().list().apply()
  }

  override def get(id: String)(implicit session: DBSession): Option[Job] = {
    // UUID.fromString throws IllegalArgumentException on a malformed id instead of returning None.
    selectJobs(_.where.eq(j.id, UUID.fromString(id))).single().apply()
  }

  override def updateStatus(id: String, status: JobStatus)(implicit session: DBSession): Unit = {
    val jobUid = UUID.fromString(id)
    val j = JobEntity.column
    withSQL {
      update(JobEntity)
        .set(j.status -> JobStatus.value(status), j.lastModified -> DateTime.now())
        .where
        .eq(j.id, jobUid)
    }.executeUpdate().apply()
  }

  override def updateMessage(id: String, message: String)(implicit session: DBSession): Unit = {
    val jobUid = UUID.fromString(id)
    val j = JobEntity.column
    withSQL {
      update(JobEntity)
        .set(j.message -> message, j.lastModified -> DateTime.now())
        .where
        .eq(j.id, jobUid)
    }.executeUpdate().apply()
  }

  override def findJobsByParameters(parameters: Map[String, String])
                                   (implicit session: DBSession): Seq[Job] = {
    // The Postgres @> operator keeps rows whose parameters contain every given pair, so an empty
    // map matches all rows.
    selectJobs(_.where(sqls"parameters @> ${parameters.asJava}")).list().apply()
  }

  override def create(job: AddDeviceJob)(implicit session: DBSession = AutoSession): Option[AddDeviceJob] = {
    // deviceId is saved inside parameters so toJob can rebuild an AddDeviceJob; it replaces any
    // deviceId already in job.parameters.
    val params = job.parameters + ("deviceId" -> job.deviceId)
    val uuid = UUID.fromString(job.id)
    val j = JobEntity.column
    withSQL {
      insert.into(JobEntity).namedValues(
        j.id -> uuid,
        j.jobType -> JobType.value(job.jobType),
        j.status -> JobStatus.value(job.status),
        j.message -> job.message,
        j.createdAt -> job.createdAt,
        j.lastModified -> job.lastModified,
        j.parameters -> params.asJava
      )
    }.update().apply()
    // The returned job carries the merged parameters, not the ones passed in.
    Some(job.copy(parameters = params))
  }

  def toJob(job: JobEntity): Job = {
    job.jobType match {
      // parameters("deviceId") throws NoSuchElementException if an ADD_DEVICE row lacks that key.
      case "ADD_DEVICE" => AddDeviceJob(job.id, job.parameters("deviceId"), job.status, job.message, job.createdAt, job.lastModified, job.parameters)
      case _ => UndefinedJob(job.id, job.status, job.message, job.createdAt, job.lastModified, job.parameters)
    }
  }

  /**
   * The default condition returns the builder unchanged, giving an unfiltered select of all jobs.
   */
  private def selectJobs(condition: (SelectSQLBuilder[JobEntity]) => SQLBuilder[JobEntity] = (b) => b) = {
    val sqlWithCondition = condition(select.from[JobEntity](JobEntity as j)).toSQLSyntax
    sql"${sqlWithCondition}".map(job => toJob(JobEntity(j)(job)))
  }

}
