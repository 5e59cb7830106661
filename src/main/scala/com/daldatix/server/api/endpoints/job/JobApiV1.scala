/*
 * Serves the job REST endpoints under the jobs path prefix and hands each request to JobsService.
 * Every service call is wrapped in a Future on the implicit ExecutionContext given to routes, so
 * the lookup or retry runs on that context and the response completes once it finishes. A lookup
 * answers 404 when no job is found, and retry failures become HTTP errors through handleFailure.
 */
package com.daldatix.server.api.endpoints.job

import akka.http.scaladsl.model.StatusCodes._
import akka.http.scaladsl.model.{HttpResponse, StatusCodes}
import akka.http.scaladsl.server.{Directives, Route}
import com.daldatix.apidata.job.JobsJsonProtocol
import com.daldatix.server.api.endpoints.job.JobApiV1._
import com.daldatix.server.jobs._
import com.daldatix.utils.common.instrument.AkkaHttpInstrumentation
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.rest.RestApi
import com.daldatix.utils.common.rest.ErrorHandlingMessage
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal
import scala.util.{Failure, Success}

/**
  * Job REST API V1.
  */
class JobApiV1(jobsService: JobsService, val metricMeasurer: MetricMeasurer) extends RestApi with Directives with StrictLogging with JobsJsonProtocol with AkkaHttpInstrumentation {

  override protected def routes(implicit ec: ExecutionContext): Route = {
    // The three routes are tried in order. A GET with an id after the prefix fails
    // pathEndOrSingleSlash in the first and falls through to the second, while a PATCH is rejected
    // by both GET routes and reaches the third.
    pathPrefix(JOBS_PREFIX) {
      findAllJobsRoute ~
        findJobByIdRoute ~
        retryJobRoute
    }
  }

  /**
    * GET /jobs
    */
  def findAllJobsRoute(implicit ec: ExecutionContext): Route = {
    pathEndOrSingleSlash {
      (get) {
        val jobsFuture = Future {
          jobsService.findAllJobs()
        }
        onSuccess(jobsFuture) { jobs =>
          complete(jobs)
        }
      }
    }
  }

  /**
    * GET /jobs/$jobId
    */
  def findJobByIdRoute(implicit ec: ExecutionContext): Route = {
    pathPrefix(Segment) { jobId =>
      pathEndOrSingleSlash {
        (get) {
          val jobFuture = Future {
            jobsService.findJobById(jobId)
          }
          onSuccess(jobFuture) {
            case Some(job) => complete(job)
            // An absent job yields a 404 with an empty body rather than an error message.
            case None => complete(HttpResponse(StatusCodes.NotFound))
          }
        }
      }
    }
  }

  /**
    * PATCH /jobs/$jobId
    */
  def retryJobRoute(implicit ec: ExecutionContext): Route = {
    pathPrefix(Segment) { jobId =>
      (patch) {
        entity(as[com.daldatix.apidata.job.JobPatch]) { jobPatch =>
          val jobFuture = Future {
            jobsService.retry(jobId)
          }
          // retry returns a Try, so a failed retry arrives as a successful Future holding Failure
          // and is mapped to a status here.
          onSuccess(jobFuture) {
            case Success(job) => complete(job)
            case Failure(ex) => handleFailure(ex)
          }
        }
      }
    }
  }

  def handleFailure(ex: Throwable): Route = {
    // Known job errors map to 404 or 400 with their message, any other non-fatal error becomes
    // 500, and fatal throwables are rethrown instead of answered.
    ex match {
      case ex: JobNotFoundException => ErrorHandlingMessage.sendError(NotFound, ex.getMessage)
      case ex: InvalidJobParametersException => ErrorHandlingMessage.sendError(BadRequest, ex.getMessage)
      case ex: UndefinedJobException => ErrorHandlingMessage.sendError(BadRequest, ex.getMessage)
      case ex: InvalidJobException => ErrorHandlingMessage.sendError(BadRequest, ex.getMessage)
      case ex: IllegalArgumentException => ErrorHandlingMessage.sendError(BadRequest, ex.getMessage)
      case NonFatal(e) => ErrorHandlingMessage.sendError(InternalServerError, e.getMessage)
      case e => throw e
    }
  }
}

object JobApiV1 {
  private val JOBS_PREFIX = "jobs"
}
