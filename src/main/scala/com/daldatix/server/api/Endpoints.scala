/*
 * Wires the server's services and actor refs into the HTTP layer. v1 builds one RestApi per
 * resource and pairs the list with the "v1" version key; every API gets the same MetricMeasurer,
 * and actor refs such as the collector hub, task manager, metrics dispatcher and device store go
 * to the collector orchestration API. websockets starts the actor that runs async jobs and returns
 * a single WebSocketServer using it. Neither method keeps state between calls: each call builds
 * new API objects, and each websockets call starts a new actor in the given ActorSystem.
 */
package com.daldatix.server.api

import akka.actor.{ ActorRef, ActorSystem }
import com.daldatix.server.aggregatedissues.AggregatedIssueService
import com.daldatix.server.alerts.{ AlertService, SystemAlertService }
import com.daldatix.server.api.endpoints.aggregatedIssue.AggregatedIssueApiV1
import com.daldatix.server.api.endpoints.alert.AlertsApiV1
import com.daldatix.server.api.endpoints.backup.{ BackupApiV1, BackupOrchestrationApiV1, BackupOrchestrationService }
import com.daldatix.server.api.endpoints.collector.{ CollectorOrchestraionApiV1, CollectorsApiV1 }
import com.daldatix.server.api.endpoints.credentials.CredentialsApiV1
import com.daldatix.server.api.endpoints.device.DeviceApiV1
import com.daldatix.server.api.endpoints.integration.IntegrationsApiV1
import com.daldatix.server.api.endpoints.job.JobApiV1
import com.daldatix.server.api.endpoints.label.LabelApiV1
import com.daldatix.server.api.endpoints.license.LicenseApiV1
import com.daldatix.server.api.endpoints.liveConfig.LiveConfigurationApiV1
import com.daldatix.server.api.endpoints.metrics.MetricsApiV1
import com.daldatix.server.api.endpoints.ruleEngine.RuleEngineApiV1
import com.daldatix.server.api.endpoints.rules.RulesApiV1
import com.daldatix.server.api.endpoints.sysconfig.SysConfigApiV1
import com.daldatix.server.api.endpoints.websocket.{ AsyncJobActor, WebSocketServer }
import com.daldatix.server.api.ws.WebsocketEndpoint
import com.daldatix.server.backup.device.{ BackupGateway, BackupScheduleService }
import com.daldatix.server.channels.ChannelService
import com.daldatix.server.configuration.ConfigurationService
import com.daldatix.server.credentials.CredentialsService
import com.daldatix.server.devices.DeviceService
import com.daldatix.server.devices.labels.LabelsService
import com.daldatix.server.jobs.JobsService
import com.daldatix.server.license.LicenseService
import com.daldatix.server.liveconfiguration.LiveConfigurationGenerator
import com.daldatix.server.metrics.MetricsService
import com.daldatix.server.monitor.ServerResourceMonitor
import com.daldatix.server.rules.service.RulesService
import com.daldatix.server.sensor.logic.ProcessManager
import com.daldatix.server.taskmanager.CollectorManager
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.rest.RestApi

import scala.concurrent.duration.FiniteDuration

/**
 * Builds the REST and websocket endpoints that the HTTP server serves.
 */
object Endpoints {

  /**
   * The version 1 REST APIs, served under /api/v1. Collector metrics go to the metrics
   * dispatcher, which hands them to the server metrics store bridge.
   */
  def v1(metricMeasurer: MetricMeasurer,
         metricsDispatcher: ActorRef,
         serverMetricsStoreBridgeRef: ActorRef,
         serverTaskManagerRef: ActorRef,
         collectorHubRef: ActorRef,
         collectorManager: CollectorManager,
         deviceStoreActorRef: ActorRef,
         newlyAddedDevicesNotifier: ActorRef,
         devicesService: DeviceService,
         rulesService: RulesService,
         alertService: AlertService,
         systemAlertService: SystemAlertService,
         credentialsService: CredentialsService,
         licenseService: LicenseService,
         channelService: ChannelService,
         configurationService: ConfigurationService,
         liveConfigurationGenerator: LiveConfigurationGenerator,
         backupScheduleService: BackupScheduleService,
         backupGateway: BackupGateway,
         labelsService: LabelsService,
         jobsService: JobsService,
         metricsService: MetricsService,
         processManager: ProcessManager,
         resourceMonitor: ServerResourceMonitor,
         aggregatedIssueService: AggregatedIssueService): (String, Seq[RestApi]) = {
    // BackupOrchestrationService is the one dependency built here rather than passed in; it joins
    // the backup gateway and schedule service with the credentials, device, configuration and
    // label services, and each call of v1 gets its own instance, used only by
    // BackupOrchestrationApiV1.
    val backupOrchestrationService = new BackupOrchestrationService(backupGateway, backupScheduleService, credentialsService,
      devicesService, configurationService, labelsService)

    "v1" -> Seq(
      new CollectorOrchestraionApiV1(collectorHubRef, serverTaskManagerRef, metricsDispatcher, deviceStoreActorRef,
        systemAlertService, metricMeasurer),
      new CollectorsApiV1(collectorManager, metricMeasurer),
      new DeviceApiV1(devicesService, collectorManager, alertService, newlyAddedDevicesNotifier, jobsService, metricMeasurer),
      new RulesApiV1(rulesService, metricMeasurer),
      new AlertsApiV1(alertService, metricMeasurer),
      new CredentialsApiV1(credentialsService, metricMeasurer),
      new LicenseApiV1(licenseService, metricMeasurer),
      new IntegrationsApiV1(channelService, metricMeasurer),
      new SysConfigApiV1(configurationService, resourceMonitor, devicesService, metricMeasurer),
      new LiveConfigurationApiV1(liveConfigurationGenerator, metricMeasurer),
      new BackupApiV1(backupScheduleService, metricMeasurer),
      new BackupOrchestrationApiV1(backupOrchestrationService, metricMeasurer),
      new LabelApiV1(labelsService, metricMeasurer),
      new JobApiV1(jobsService, metricMeasurer),
      new MetricsApiV1(metricsService, metricMeasurer),
      new RuleEngineApiV1(processManager, metricMeasurer),
      new AggregatedIssueApiV1(aggregatedIssueService, metricMeasurer)
    )
  }

  /**
   * The websocket endpoint, whose async job requests (such as test interrogations) are handled by
   * one AsyncJobActor, each job timing out after testInterrogationTimeout.
   */
  def websockets(collectorManager: CollectorManager,
                 webClientsBroadcastNotifier: ActorRef,
                 testInterrogationTimeout: FiniteDuration,
                 actorSystem: ActorSystem): Seq[WebsocketEndpoint] = {
    // actorOf starts the actor at once as a top-level actor named by AsyncJobActor.createName();
    // Akka rejects a second top-level actor with an existing name, so calling websockets again on
    // the same system works only when createName gives a fresh name.
    val asyncJobActor = actorSystem.actorOf(
      AsyncJobActor.props(collectorManager, testInterrogationTimeout), AsyncJobActor.createName())

    // Only one endpoint is returned; the job actor ref, the broadcast notifier ref and the actor
    // system are handed to it as they are, so messages it sends to asyncJobActor reach the actor
    // started just above.
    Seq(new WebSocketServer(asyncJobActor, webClientsBroadcastNotifier, actorSystem))
  }
}
