/*
 * Akka HTTP routes for device records, mounted under known-devices and devices: list, create one
 * or many, get, patch, delete, monitoring status, labels and parameters. Most handlers start a
 * named timer from findTimer, run the blocking DeviceService calls inside a Future on the implicit
 * ExecutionContext, and stop the timer when they answer. A created device is then registered with
 * CollectorManager, announced to the notifier actor as NewDeviceAdded, and given an add-device
 * job. Patches go through updateDevice, which starts or stops collection before the patched device
 * is saved.
 */
package com.daldatix.server.api.endpoints.device

import java.net.InetAddress

import akka.actor._
import akka.http.scaladsl.model.headers.{ Location, RawHeader }
import akka.http.scaladsl.model.{ HttpEntity, HttpResponse, StatusCodes }
import akka.http.scaladsl.server.Directives
import akka.http.scaladsl.server.Route
import com.daldatix.apidata.device.{ AddDevice, BulkAddDevice, Device, DeviceJsonProtocol, DevicePatch, ExtendedDeviceInfo, ParameterValue, ParameterizedDevice, SimpleDevice }
import com.daldatix.apidata.server.models.Label
import com.daldatix.server.api.endpoints.device.DeviceApiV1.DEVICES_PREFIX
import com.daldatix.server.notifications.NewDeviceAdded
import com.daldatix.server.alerts.AlertService
import com.daldatix.server.devices.{ DeviceService, MonitoringDisabled }
import com.daldatix.server.jobs.JobsService
import com.daldatix.server.taskmanager.CollectorManager
import com.daldatix.utils.common.instrument.AkkaHttpInstrumentation
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.rest.{ ErrorHandlingMessage, RestApi }
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.{ ExecutionContext, Future }
import scala.util.{ Failure, Success }

/**
 * Holds the path segment shared by the route prefix and every timer name, so a request to
 * /devices/x is timed under names such as devices.:Segment.get.
 */
object DeviceApiV1 {
  private val DEVICES_PREFIX = "devices"
}

class DeviceApiV1(
    deviceService: DeviceService,
    collectorManager: CollectorManager,
    alertService: AlertService,
    newlyAddedDevicesNotifier: ActorRef,
    jobsService: JobsService,
    val metricMeasurer: MetricMeasurer
) extends RestApi with Directives with StrictLogging with DeviceJsonProtocol with AkkaHttpInstrumentation {

  /**
   * The known-devices prefix is tried first, then the /devices routes, each branch falling through
   * with ~ when it rejects.
   */
  override def routes(implicit ec: ExecutionContext): Route = pathPrefix("known-devices") {
    knownDevicesRoute
  } ~ pathPrefix(DEVICES_PREFIX) {
    // Order matters here: the fixed segments label and status, and devicesRoute's bulk, must be
    // tried before specificDeviceRoute, whose Segment would otherwise take them as a device id.
    devicesRoute ~ deviceLabelsRoute ~ deviceStatusRoute ~ specificDeviceRoute
  }

  /**
   * GET /known-devices returns whatever findKnownDevices yields, looked up inside a Future so the
   * blocking call runs on the ExecutionContext.
   */
  def knownDevicesRoute(implicit ec: ExecutionContext): Route = {
    pathEndOrSingleSlash {
      get {
        val t = findTimer(s"$DEVICES_PREFIX.get").time()
        onSuccess(Future(deviceService.findKnownDevices())) { knownDevices =>
          t.stop()
          complete(knownDevices)
        }
      }
    }
  }

  /**
   * Handles /devices itself (GET list, POST one device) and /devices/bulk (POST many).
   */
  def devicesRoute(implicit ec: ExecutionContext): Route = {
    pathEndOrSingleSlash {
      get {
        parameters('ids.as[String] ? "", 'label_ids.as[String] ? "") { (deviceIds, labelIds) =>
          onSuccess(Future {
            // Both query values are comma lists with empty entries dropped, e.g. ids "a,,b" gives
            // {a, b} and an absent ids gives an empty set; a label id that is not a number makes
            // toLong throw inside the Future, failing the request.
            val parsedLabelIds = labelIds.split(",").toSet.filter(_.nonEmpty).map(_.toLong)
            val parsedDeviceIds = deviceIds.split(",").toSet.filter(_.nonEmpty)
            val devices = deviceService.findDevicesByLabelsAndDevices(parsedLabelIds, parsedDeviceIds, false)

            // Alert statistics are fetched once for all listed ids; a device with no entry gets an
            // empty map.
            val alertsStatistics = alertService.getAlertsStatisticsByDevice(devices.map(_.id))

            devices.map(
              device => {
                ExtendedDeviceInfo(
                  SimpleDevice(device),
                  alertsStatistics.getOrElse(device.id, Map.empty),
                  deviceService.isMonitored(device.id)
                )
              }
            )
          }) { devices =>
            complete(devices)
          }
        }
      } ~
        post {
          val t = findTimer(s"$DEVICES_PREFIX.post").time()
          extractRequestContext { ctx =>
            // auto_retry defaults to true and is passed on to CollectorManager.addDevice for the
            // new device.
            parameters('auto_retry.as[Boolean] ? true) { (autoRetry) =>
              entity(as[AddDevice]) { addDevice =>
                // InetAddress.getByName runs inside the Future, so a bad address fails the Future
                // and the failure goes to the surrounding error handling.
                onSuccess(Future(deviceService.createDevice(
                  addDevice.name,
                  InetAddress.getByName(addDevice.ipAddress),
                  addDevice.tags.getOrElse(Map.empty),
                  addDevice.labels.getOrElse(Set.empty),
                  monitoringEnabled = true,
                  None,
                  addDevice.id,
                  addDevice.parameters
                ))) {
                  // The side effects run only once the service returned a device; the job id, if
                  // any, goes into X-Job-Id, which is an empty string when createAddDeviceJob
                  // gives None.
                  case Some(device) =>
                    collectorManager.addDevice(device.asDeviceInfo, autoRetry)
                    newlyAddedDevicesNotifier ! NewDeviceAdded(device.id)
                    val jobId = jobsService.createAddDeviceJob(device).map(_.id)
                    // Location is the request path with the new id appended, e.g. POST /devices
                    // creating id abc answers 201 with Location /devices/abc.
                    respondWithHeaders(Location(ctx.request.uri.withPath(ctx.request.uri.path / device.id)), RawHeader("X-Job-Id", jobId.getOrElse(""))) {
                      t.stop()
                      complete(StatusCodes.Created, device)
                    }

                  // A None from createDevice is reported as a plain-text 500.
                  case None =>
                    t.stop()
                    complete(HttpResponse(StatusCodes.InternalServerError, entity = HttpEntity("Failed to add device")))
                }
              }
            }
          }
        }
    } ~
      path("bulk") {
        post {
          val t = findTimer(s"$DEVICES_PREFIX.post.bulk").time()
          extractRequestContext { ctx =>
            parameters('auto_retry.as[Boolean] ? true) { (autoRetry) =>
              entity(as[Seq[AddDevice]]) { addDevicesList =>

                // The whole batch runs in order inside one Future, each input paired with its
                // createDevice result; an exception from one entry fails the batch, while entries
                // already processed stay created, and the job ids are not reported.
                val eventualAddResults = Future(
                  addDevicesList.map {
                    device =>
                      val newDevice = deviceService.createDevice(
                        device.name,
                        InetAddress.getByName(device.ipAddress),
                        device.tags.getOrElse(Map.empty),
                        device.labels.getOrElse(Set.empty),
                        monitoringEnabled = true,
                        None,
                        device.id, device.parameters
                      )
                      newDevice.foreach { d =>
                        collectorManager.addDevice(d.asDeviceInfo, autoRetry)
                        newlyAddedDevicesNotifier ! NewDeviceAdded(d.id)
                        jobsService.createAddDeviceJob(d)
                      }
                      device -> newDevice
                  }
                )

                // Splits the results: created devices go to success, the input ip addresses of
                // entries that got None go to failure, e.g. three inputs with the second failing
                // give two devices and [ip2].
                val eventualResponse = eventualAddResults.map {
                  results =>
                    val success = results.collect { case (_, Some(d)) => d }
                    val failure = results.collect { case (d, None) => d.ipAddress }
                    BulkAddDevice(success, failure)
                }.andThen { case _ => t.stop() }
                // Unlike the single add, this answers 200 with the request URI unchanged as
                // Location, completing with the Future itself.
                respondWithHeaders(Location(ctx.request.uri.withPath(ctx.request.uri.path))) {
                  complete(StatusCodes.OK, eventualResponse)
                }
              }
            }
          }
        }
      }
  }

  /**
   * PATCH /devices/label/{labelId} applies one DevicePatch to every device carrying that label;
   * the response holds the flattened updateDevice results, so a device whose update gives nothing
   * is left out.
   */
  def deviceLabelsRoute(implicit ec: ExecutionContext): Route = pathPrefix("label") {
    pathPrefix(Segment) { labelId =>
      pathEndOrSingleSlash {
        patch {
          val t = findTimer(s"$DEVICES_PREFIX.:Segment.patch").time()
          entity(as[DevicePatch]) { devicePatch =>
            onSuccess(Future(
              deviceService.findDevicesByLabel(labelId.toLong)
              .flatMap(device => updateDevice(devicePatch, device))
            )) { seq =>
              t.stop()
              complete(seq)
            }
          }
        }
      }
    }
  }

  /**
   * GET /devices/status; its timer name is the same devices.get used by known-devices, so both
   * feed one timer.
   */
  def deviceStatusRoute(implicit ec: ExecutionContext): Route = pathPrefix("status") {
    pathEndOrSingleSlash {
      get {
        val t = findTimer(s"$DEVICES_PREFIX.get").time()
        onSuccess(Future(deviceService.getDeviceMonitoringStatus)) { devicesStatus =>
          t.stop()
          complete(devicesStatus)
        }
      }
    }
  }

  /**
   * Any single path segment not taken by the earlier routes is treated as a device id here.
   */
  def specificDeviceRoute(implicit ec: ExecutionContext): Route = pathPrefix(Segment) { deviceId =>
    pathEndOrSingleSlash {
      get {
        val t = findTimer(s"$DEVICES_PREFIX.:Segment.get").time()
        rejectEmptyResponse {
          val deviceFuture = Future(
            deviceService.findDeviceById(deviceId)
            .map(device => {
              val statisticsOption = alertService.getAlertsStatisticsByDevice(Seq(device.id))
              // The single-device view adds the device's monitoringCommands, which the list view
              // leaves out.
              new ExtendedDeviceInfo(SimpleDevice(device), statisticsOption.getOrElse(device.id, Map.empty), deviceService.isMonitored(device.id), Some(device.monitoringCommands))
            })
          )

          onSuccess(deviceFuture) { exDevice =>
            t.stop()
            exDevice match {
              case Some(_) => complete(exDevice)
              case None => complete(HttpResponse(StatusCodes.NotFound))
            }
          }
        }
      } ~
        delete {
          val t = findTimer(s"$DEVICES_PREFIX.:Segment.delete").time()
          val deviceFuture = Future(deviceService.findDeviceById(deviceId))
          // Existence is checked first so a missing id answers 404 before any removal is
          // attempted; lookup failures are rethrown to the outer error handling.
          onComplete(deviceFuture) {
            case Success(Some(_)) =>
              // Only delete the device if it actually exists
              onComplete(Future(deviceService.removeDevice(deviceId) map { device => collectorManager.removeDevice(device.asDeviceInfo); device }  )) {
                // Every successful outcome of the removal Future, including None, answers 204 once
                // the device was found.
                case Success(_) =>
                  t.stop()
                  complete(HttpResponse(StatusCodes.NoContent))
                case Failure(ex) =>
                  t.stop()
                  throw ex
              }
            case Success(None) =>
              t.stop()
              ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"device id $deviceId not found")
            case Failure(ex) =>
              t.stop()
              throw ex
          }
        } ~
        patch {
          // Answers 404 both when the id is unknown and when updateDevice yields None for it.
          val t = findTimer(s"$DEVICES_PREFIX.:Segment.patch").time()
          entity(as[DevicePatch]) { devicePatch =>
            onSuccess(Future(
              deviceService.findDeviceById(deviceId)
              .flatMap(device => updateDevice(devicePatch, device))
            )) {
              case Some(device) =>
                t.stop()
                complete(device)
              case None =>
                t.stop()
                ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"device id $deviceId not found")
            }
          }
        }
    } ~
      pathPrefix("labels") {
        pathEndOrSingleSlash {
          // GET, POST and PUT on /devices/{id}/labels; each helper's method directive rejects
          // other methods so the ~ chain tries the next one.
          getDeviceLabels(deviceId) ~ addDeviceLabels(deviceId) ~ replaceAllDeviceLabels(deviceId)
        } ~
          path(LongNumber) { labelId =>
            disassociateDevice(deviceId, labelId) ~
              getDeviceLabel(deviceId, labelId)
          }
      } ~
      pathPrefix("unique_label") {
        pathEndOrSingleSlash {
          getDeviceUniqueLabel(deviceId)
        }
      } ~ pathPrefix("parameters") {
        // PUT /devices/{id}/parameters/{name} stores the body's value through setDeviceParameter
        // and answers 204 with no body.
        pathPrefix(Segment) { parameterName =>
          pathEndOrSingleSlash {
            put {
              val t = findTimer(s"$DEVICES_PREFIX.:Segment.parameters.:Segment.put").time()
              entity(as[ParameterValue]) { parameterValue =>
                onSuccess(Future(deviceService.setDeviceParameter(deviceId, parameterName, parameterValue.value))) {
                  t.stop()
                  complete(StatusCodes.NoContent)
                }
              }
            }
          }
        }
      }
  }

  /**
   * Monitoring is switched first when the patch sets it: enabling marks the device monitored and
   * adds it to the collector with auto retry; disabling marks it unmonitored, sets
   * MonitoringDisabled and removes it from the collector. With no flag in the patch nothing is
   * switched. The patch is then applied to the device as fetched before the switch, and the result
   * of deviceService.updateDevice is returned.
   */
  private def updateDevice(devicePatch: DevicePatch, device: ParameterizedDevice) = {
    devicePatch.monitoringEnabled.foreach(enabled =>
      if (enabled) {
        deviceService.setDeviceMonitoring(device.id, true)
        collectorManager.addDevice(device.asDeviceInfo, true)
      } else {
        deviceService.setDeviceMonitoring(device.id, false)
        deviceService.setDeviceState(device.id, MonitoringDisabled)
        collectorManager.removeDevice(device.asDeviceInfo)
      })
    val d = devicePatch.patch(device)
    deviceService.updateDevice(d)
  }

  /**
   * Wraps the blocking lookup in a Future so the label routes can branch on found, missing or
   * failed.
   */
  private def getDevice(deviceId: String)(implicit ec: ExecutionContext): Future[Option[Device]] = Future {
    deviceService.findDeviceById(deviceId)
  }

  /**
   * GET returns all labels of an existing device; the label read itself runs synchronously after
   * the lookup Future completes.
   */
  private def getDeviceLabels(deviceId: String)(implicit ec: ExecutionContext): Route = {
    val timer = findTimer(s"$DEVICES_PREFIX.:Segment.labels.get").time()
    get {
      onComplete(getDevice(deviceId)) {
        case Success(Some(_)) =>
          timer.stop()
          complete(deviceService.getDeviceLabels(deviceId))
        case Success(None) =>
          timer.stop()
          ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"device id $deviceId not found")
        case Failure(ex) =>
          timer.stop()
          throw ex
      }
    }
  }

  /**
   * Two different 404 messages separate an unknown device from a device without a unique label;
   * the timer name is shared with the labels GET.
   */
  private def getDeviceUniqueLabel(deviceId: String)(implicit ec: ExecutionContext): Route = {
    val timer = findTimer(s"$DEVICES_PREFIX.:Segment.labels.get").time()
    get {
      onComplete(getDevice(deviceId)) {
        case Success(Some(_)) =>
          deviceService.getDeviceUniqueLabel(deviceId) match {
            case Some(l: Label) =>
              timer.stop()
              complete(l)
            case None =>
              timer.stop()
              ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"unique device not found on device $deviceId")
          }
        case Success(None) =>
          timer.stop()
          ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"device id $deviceId not found")
        case Failure(ex) =>
          timer.stop()
          throw ex
      }
    }
  }

  /**
   * Picks the label whose id equals labelId from the device's labels, answering 404 with a
   * label-specific message when none matches.
   */
  private def getDeviceLabel(deviceId: String, labelId: Long)(implicit ec: ExecutionContext): Route = {
    val timer = findTimer(s"$DEVICES_PREFIX.:Segment.labels.get").time()
    get {
      onComplete(getDevice(deviceId)) {
        case Success(Some(_)) =>
          deviceService.getDeviceLabels(deviceId).find(l => l.id == labelId) match {
            case Some(l) =>
              timer.stop()
              complete(l)
            case None =>
              timer.stop()
              ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"label $labelId not found on device $deviceId")
          }
        case Success(None) =>
          timer.stop()
          ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"device id $deviceId not found")
        case Failure(ex) =>
          timer.stop()
          throw ex
      }
    }
  }

  /**
   * The body is a JSON array of label strings, deduplicated by toSet, e.g. ["a","a","b"] adds {a,
   * b}.
   */
  private def addDeviceLabels(deviceId: String)(implicit ec: ExecutionContext): Route = {
    val timer = findTimer(s"$DEVICES_PREFIX.:Segment.labels.post").time()
    post {
      entity(as[Seq[String]]) { labels =>
        onComplete(getDevice(deviceId)) {
          case Success(Some(_)) =>
            timer.stop()
            complete(deviceService.addDeviceLabels(deviceId, labels.toSet))
          case Success(None) =>
            timer.stop()
            ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"device id $deviceId not found")
          case Failure(ex) =>
            timer.stop()
            throw ex
        }
      }
    }
  }

  /**
   * Calls the service directly with no device lookup first: Right(Some) returns the removed label
   * as a one-element set, Right(None) answers 304, and any Left answers 404 whatever it holds.
   */
  private def disassociateDevice(deviceId: String, labelId: Long)(implicit ec: ExecutionContext): Route = {
    val timer = findTimer(s"$DEVICES_PREFIX.:Segment.labels.delete").time()
    delete {
      deviceService.disassociateDevice(deviceId, labelId) match {
        case Right(Some(l)) =>
          timer.stop()
          complete(Set(l))
        case Right(None) =>
          timer.stop()
          complete(HttpResponse(StatusCodes.NotModified))
        case Left(_) =>
          timer.stop()
          complete(HttpResponse(StatusCodes.NotFound))
      }
    }
  }

  /**
   * PUT replaces the device's whole label set with the deduplicated body, after the same existence
   * check as adding labels.
   */
  private def replaceAllDeviceLabels(deviceId: String)(implicit ec: ExecutionContext): Route = {
    val timer = findTimer(s"$DEVICES_PREFIX.:Segment.labels.put").time()
    put {
      entity(as[Seq[String]]) { labels =>
        onComplete(getDevice(deviceId)) {
          case Success(Some(_)) =>
            timer.stop()
            complete(deviceService.replaceDeviceLabels(deviceId, labels.toSet))
          case Success(None) =>
            timer.stop()
            ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"device id $deviceId not found")
          case Failure(ex) =>
            timer.stop()
            throw ex
        }
      }
    }
  }

}
