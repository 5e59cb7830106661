/*
 * Keeps track of which collector monitors each device and turns every change into tasks for the
 * server task manager actor. The registry holds the collectors and their states. The matchmaker,
 * built from the device loader and the registry's collectors, decides the device-to-collector
 * links. Public methods ask the registry or matchmaker first, then send SubmitTask or
 * SubmitCallbackTask messages addressed by collector id without waiting for replies. A started
 * collector receives credentials and system properties, an update registers it and pushes its
 * matched devices, and silence marks it Idle and moves its devices elsewhere.
 */
package com.daldatix.server.taskmanager

import java.util.concurrent.TimeUnit

import _root_.akka.actor.ActorRef
import _root_.akka.pattern._
import _root_.akka.util.Timeout
import com.daldatix.apidata.collector.{Collector, CollectorInfo, CollectorState, CollectorWithAssociations}
import com.daldatix.apidata.collector.clients.CredentialSet
import com.daldatix.apidata.collector.taskmanager.{UpdateCredentialSetTask, _}
import com.daldatix.apidata.device.{DeviceInfo, ParameterizedDevice}
import com.daldatix.apidata.service.SystemProperties
import com.daldatix.server.collector.{CollectorErrors, CollectorId, CollectorRegistry, DeviceAssociation, DeviceMatchmaker}
import com.daldatix.server.collector.CollectorErrors.NoSuitableCollectorFound
import com.daldatix.server.devices.{CollectorInactive, DeviceMonitoringState}
import com.daldatix.server.taskmanager.ServerTaskManager.{SubmitCallbackTask, SubmitTask}
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.ExecutionContext

class CollectorManager(collectorRegistry: CollectorRegistry,
                       serverTaskManagerRef: ActorRef,
                       loadDevices: () => Seq[ParameterizedDevice],
                       loadCredentials: () => Seq[CredentialSet],
                       setDeviceMonitoringState: (String, DeviceMonitoringState) => Unit,
                       customerId: String) extends StrictLogging {

  private val deviceMatchmaker: DeviceMatchmaker = new DeviceMatchmaker(loadDevices, collectorRegistry.getCollectors)

  private implicit val timeout = Timeout(5, TimeUnit.SECONDS)
  private implicit val executionContext: ExecutionContext = scala.concurrent.ExecutionContext.Implicits.global

  def existsMonitoredDevices: Boolean = {
    deviceMatchmaker.existsMonitoredDevices
  }

  def collectorAssociations(collectorInfo: CollectorInfo): Set[DeviceInfo] = {
    deviceMatchmaker.getAssociations(collectorInfo.id)
  }

  /**
   * Two tasks go to the same collector: the credential placement at High priority, then the system
   * properties at the default priority.
   */
  def collectorStarted(collectorInfo: CollectorInfo): Unit = {
    updateAllCredentials(collectorInfo)
    updateSystemProperties(collectorInfo, customerId)
  }

  /**
   * The collector returned by the registry is what the matchmaker uses to pick devices. Each
   * matched device is sent with automatic reinterrogation on.
   */
  def collectorUpdate(collectorInfo: CollectorInfo): Unit = {
    val collector = collectorRegistry.registerCollector(collectorInfo)
    val devices = deviceMatchmaker.matchMake(collector)

    // Add collector's devices
    devices.foreach(addDeviceToCollector(_, collectorInfo.id, true))
  }

  /**
   * Marks the collector Idle, then asks the matchmaker to place its devices again. A device with
   * no new collector is flagged CollectorInactive and gets no task. A device that finds one gets
   * an AddDeviceTask on its new collector.
   */
  def collectorWentSilent(collectorInfo: CollectorInfo): Unit = {
    logger.warn("collector {} went silent", collectorInfo: Any)

    // Change collector state to Idle
    collectorRegistry.changeCollectorState(collectorInfo, CollectorState.Idle)

    // Fail over its devices
    val deviceAssociations = deviceMatchmaker.reMatchMake(collectorInfo)
    deviceAssociations.foreach(_.fold(
      error => {
        setDeviceMonitoringState(error.deviceInfo.deviceId, CollectorInactive)
        logger.error("Failed to find another collector that can take device {}", error.deviceInfo: Any)
      },
      success => addDeviceToCollector(deviceInfo = success.device, collectorId = success.collectorId))
    )
  }

  /**
   * Picks a collector without creating an association. The consumer receives either the matchmaker
   * error directly or, through the callback task, the collector's reply.
   */
  def testInterrogateDevice(ipAddress: String, consumer: ActorRef): Unit = {
    deviceMatchmaker.findCollectorWithoutAssociate(ipAddress) match {
      case Left(noSuitableCollectorFound) =>
        consumer ! noSuitableCollectorFound
      case Right(collectorId) =>
        testInterrogation(ipAddress, collectorId, consumer)
    }
  }

  /**
   * The matchmaker result is returned unchanged. On Left nothing is sent to any collector, and the
   * outcome is only logged.
   */
  def addDevice(deviceInfo: DeviceInfo, autoReinterrogation: Boolean): Either[NoSuitableCollectorFound, DeviceAssociation] = {
    val eitherAssociation = deviceMatchmaker.associateDevice(deviceInfo)
    eitherAssociation match {
      case Left(_) => logger.warn("Add device {} from match-maker. No active collector requires notification.", deviceInfo.fullName)
      case Right(collector) => addDeviceToCollector(deviceInfo, collector.collectorId, autoReinterrogation)
    }

    eitherAssociation
  }

  /**
   * The device is taken out of the matchmaker first, and the retry task goes to the collector that
   * held it. If the matchmaker had no association, nothing is sent.
   */
  def retryAddDevice(deviceInfo: DeviceInfo): Unit = {
    deviceMatchmaker.removeDevice(deviceInfo) match {
      case Right(deviceAssociation) =>
        val collectorId = deviceAssociation.collectorId
        serverTaskManagerRef ! SubmitTask(RetryAddDeviceTask(deviceInfo), collectorId)
      case Left(_) => logger.warn("no device {} from match-maker. can not add device.", deviceInfo.fullName)
    }
  }

  /**
   * Sent to every collector whose state is Active at call time, one task each, built with that
   * collector's id.
   */
  def updateCredentialsSet(credentialSet: CredentialSet): Unit = {
    submitCredentialsTask(UpdateCredentialSetTask(_, credentialSet))
  }

  def removeCredentialsSet(credentialsSetId: Long): Unit = {
    submitCredentialsTask(RemoveCredentialSetTask(_, credentialsSetId))
  }

  /**
   * Same shape as addDevice: the association is dropped first and the old collector is told. A
   * Left is logged and returned without sending anything.
   */
  def removeDevice(deviceInfo: DeviceInfo): Either[CollectorErrors.NoSuitableCollectorFound, DeviceAssociation] = {
    val eitherAssociation = deviceMatchmaker.removeDevice(deviceInfo)
    eitherAssociation match {
      case Right(deviceAssociation) =>
        val collectorId = deviceAssociation.collectorId
        serverTaskManagerRef ! SubmitTask(RemoveDeviceTask(deviceInfo), collectorId)
      case Left(_) => logger.warn("Removed device {} from match-maker. No active collector requires notification.", deviceInfo.fullName)
    }

    eitherAssociation
  }

  def getCollectors(): Seq[Collector] = {
    collectorRegistry.getCollectors
  }

  /**
   * Builds one entry per registered collector, pairing it with its current matchmaker associations
   * and the registry's last-seen timestamp.
   */
  def getCollectorsWithAssociations(): Seq[CollectorWithAssociations] = {
    collectorRegistry.getCollectors.map(collector =>
      CollectorWithAssociations(
        collector,
        deviceMatchmaker.getAssociations(collector.id),
        collectorRegistry.getLastSeenTimestamp(collector.id)
      )
    )
  }

  /**
   * Only the registry is called here, and no tasks are sent to collectors.
   */
  def removeAllCollectors(): Unit = {
    collectorRegistry.removeAllCollectors()
  }

  /**
   * The default of true is what the failover path in collectorWentSilent relies on.
   */
  private def addDeviceToCollector(deviceInfo: DeviceInfo, collectorId: String, autoReinterrogation: Boolean = true): Unit = {
    logger.info("add device to collector {}", deviceInfo: Any)
    serverTaskManagerRef ! SubmitTask(AddDeviceTask(deviceInfo, autoReinterrogation), collectorId)
  }

  private def testInterrogation(ipAddress: String, collector: CollectorId, consumer: ActorRef): Unit = {
    serverTaskManagerRef ! SubmitCallbackTask(TestInterrogationTask(ipAddress), collector, consumer)
  }

  private def updateAllCredentials(collectorInfo: CollectorInfo): Unit = {
    // loadCredentials runs on each start, so the collector receives the full credential list as
    // loaded at that moment.
    serverTaskManagerRef ! SubmitTask(PlaceCredentialSetsTask(collectorInfo.id, loadCredentials()), collectorInfo.id, TaskPriority.High)
  }

  /**
   * The builder is given each collector id. If no collector is Active, no task is sent.
   */
  private def submitCredentialsTask(collectorTaskBuilder: (String) => CollectorTask): Unit = {
    val activeCollectors = collectorRegistry.getCollectors.filter(_.state == CollectorState.Active)
    activeCollectors.foreach(collector => serverTaskManagerRef ! SubmitTask(collectorTaskBuilder(collector.id), collector.id, TaskPriority.High))
  }

  private def updateSystemProperties(collectorInfo: CollectorInfo, customerId: String): Unit = {
    val propertiesTask = UpdateSystemPropertiesTask(collectorInfo.id, SystemProperties(customerId))
    serverTaskManagerRef ! SubmitTask(propertiesTask, collectorInfo.id)
  }
}
