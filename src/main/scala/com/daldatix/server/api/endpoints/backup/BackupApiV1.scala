/*
 * Exposes HTTP routes under backup/schedules that list, fetch, create, patch and delete backup
 * schedules through BackupScheduleService. Each route runs its service call inside a Future on the
 * route's implicit ExecutionContext and times it with measureFuture under its own metric name. It
 * completes the request once that Future succeeds, turning domain results into DTOs with the
 * imported toDto conversion. Routes are joined with ~, so a request that one branch rejects falls
 * through to the next method or path.
 */
package com.daldatix.server.api.endpoints.backup

import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.server.Route
import com.daldatix.apidata.backup.dto.services.{ BackupConfigurationPatchDTO, BackupSchedulePostDTO }
import com.daldatix.server.backup.device.BackupConfigurationDTOConverter._
import com.daldatix.server.backup.device.BackupScheduleService
import com.daldatix.utils.common.instrument.AkkaHttpInstrumentation
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.rest.RestApi

import scala.concurrent.{ ExecutionContext, Future }

class BackupApiV1(scheduleService: BackupScheduleService, val metricMeasurer: MetricMeasurer) extends RestApi with BackupScheduleApiJsonProtocol with AkkaHttpInstrumentation {

  /**
   * Schedule ids are matched with LongNumber, so a non-numeric segment such as schedules/abc is
   * rejected rather than passed to the service.
   */
  override def routes(implicit ec: ExecutionContext): Route = {
    pathPrefix("backup") {
      pathPrefix("schedules") {
         get {
           pathEndOrSingleSlash {
             lazy val eventualSchedules = Future(scheduleService.listAll().map(_.toDto))
             // If the Future fails, onSuccess does not complete the request; the exception goes on
             // to akka-http's exception handling instead.
             onSuccess(measureFuture("backup.schedule.list-all", eventualSchedules)) { schedules ⇒
               complete(StatusCodes.OK → schedules)
             }
           } ~
           path(LongNumber) { scheduleId ⇒
             lazy val eventualSchedule = Future(scheduleService.find(scheduleId).map(_.toDto))
             onSuccess(measureFuture("backup.schedule.find", eventualSchedule)) { schedule ⇒
               complete(StatusCodes.OK → schedule)
             }
           }
         } ~
         post {
           pathEndOrSingleSlash {
             entity(as[BackupSchedulePostDTO]) { postSchedule ⇒
               // Only name, schedule, devices, labels and enabled are passed to create, and the
               // schedule it returns is converted to a DTO in the 201 response.
               lazy val eventualSchedule = Future(scheduleService.create(
                 postSchedule.name,
                 postSchedule.schedule,
                 postSchedule.devices,
                 postSchedule.labels,
                 postSchedule.enabled
               ))

               onSuccess(measureFuture("backup.schedule.create", eventualSchedule)) { schedule ⇒
                 complete(StatusCodes.Created → schedule.toDto)
               }
             }
           }
         } ~
         patch {
           path(LongNumber) { scheduleId ⇒
             entity(as[BackupConfigurationPatchDTO]) { patchSchedule ⇒
               lazy val eventualUpdateResult = Future(scheduleService.update(scheduleId, patchSchedule))

               onSuccess(measureFuture("backup.schedule.update", eventualUpdateResult)) { updateResult ⇒
                 // None means the schedule was not found; false means the update failed
                 complete(updateResult.fold[akka.http.scaladsl.model.StatusCode](StatusCodes.NotFound)(success ⇒ if (success) StatusCodes.OK else StatusCodes.InternalServerError))
               }
             }
           }
         } ~
         delete {
           path(LongNumber) { scheduleId ⇒
             pathEndOrSingleSlash {
               // delete returns a Boolean, and false is reported as 404 rather than as a server
               // error.
               onSuccess(measureFuture("backup.schedule.delete", Future(scheduleService.delete(scheduleId)))) { success ⇒
                 complete(if (success) StatusCodes.OK else StatusCodes.NotFound)
               }
             }
           }
         }
      }
    }
  }
}
