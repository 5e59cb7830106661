/*
 * Defines a closed set of immutable task messages, each naming its kind with one of the string
 * constants in Task. Three sealed sub-traits group tasks by their target: a device (DeviceInfo), a
 * callback request (requestId) or a collector (collectorId). TaskResult and its cases describe the
 * outcome of an interrogation, tied to a request only by a requestId string.
 */
package com.daldatix.apidata.collector.taskmanager

import java.util.UUID

import com.daldatix.apidata.collector.clients.CredentialSet
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.apidata.service.SystemProperties

/**
 * Being sealed, every subtype is declared here, so pattern matches over Task can be checked for
 * exhaustiveness.
 */
sealed trait Task {
  def name: String
}

/**
 * All nine constants are distinct, and each case class returns exactly one of them as its name.
 */
object Task {
  val ADD_DEVICE = "add_device"
  val REMOVE_DEVICE = "remove_device"
  val TEST_INTERROGATION = "test_interrogation"
  val RESTART_COLLECTOR = "restart_collector"
  val PLACE_ALL_CREDENTIALS = "place_all_credentials"
  val UPDATE_CREDENTIALS = "update_credentials"
  val REMOVE_CREDENTIALS = "remove_credentials"
  val UPDATE_SYSTEM_PROPERTIES = "update_system_properties"
  val RETRY_ADD_DEVICE = "retry_add_device"
}

sealed trait DeviceTask extends Task {
  def deviceInfo: DeviceInfo
}

case class AddDeviceTask(deviceInfo: DeviceInfo, autoReinterrogation: Boolean) extends DeviceTask {
  override val name = Task.ADD_DEVICE
}

case class RemoveDeviceTask(deviceInfo: DeviceInfo) extends DeviceTask {
  override val name = Task.REMOVE_DEVICE
}

case class RetryAddDeviceTask(deviceInfo: DeviceInfo) extends DeviceTask {
  override val name = Task.RETRY_ADD_DEVICE
}

sealed trait CallbackTask extends Task {
  val requestId: String
}

/**
 * Each construction without an explicit requestId draws a fresh random UUID, so two tasks for the
 * same IP are unequal under case-class equality.
 */
case class TestInterrogationTask(ipAddress: String, requestId: String = UUID.randomUUID().toString) extends CallbackTask {
  override val name = Task.TEST_INTERROGATION
}

sealed trait CollectorTask extends Task {
  def collectorId: String
}

case class RestartCollectorTask(collectorId: String) extends CollectorTask {
  override val name = Task.RESTART_COLLECTOR
}

case class UpdateSystemPropertiesTask(collectorId: String, properties: SystemProperties) extends CollectorTask {
  override val name: String = Task.UPDATE_SYSTEM_PROPERTIES
}

case class PlaceCredentialSetsTask(collectorId: String, credentialsData: Seq[CredentialSet]) extends CollectorTask {
  override val name = Task.PLACE_ALL_CREDENTIALS
}

case class UpdateCredentialSetTask(collectorId: String, credentialsData: CredentialSet) extends CollectorTask {
  override val name = Task.UPDATE_CREDENTIALS
}

case class RemoveCredentialSetTask(collectorId: String, credentialsId: Long) extends CollectorTask {
  override val name = Task.REMOVE_CREDENTIALS
}

sealed trait TaskResult {
  def requestId: String
}

case class InterrogationTaskSuccess(requestId: String) extends TaskResult

/**
 * The failures list holds per-command details and may be empty.
 */
case class InterrogationTaskFailure(requestId: String, message: String, failures: Seq[InterrogationTaskCommandFailure]) extends TaskResult

case class InterrogationTaskCommandFailure(commandName: String, message: String)
