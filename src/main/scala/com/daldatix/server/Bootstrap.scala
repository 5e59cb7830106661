/*
 * Builds and starts the whole server. It reads settings from the environment's config, prepares
 * folders under the home directory and the SQL database, then creates stores, DAOs, services and
 * actors in dependency order, each receiving objects made before it. Incoming metrics go from a
 * dispatcher actor to a bridge actor that feeds the in-memory stores, the trend files and the
 * files queued for cloud upload. Rules run as Quartz jobs built by a custom job factory. The
 * sensor Manager is given many of these objects before license enforcement begins, and the result
 * is exposed through HTTP and websocket endpoints on a server that start returns as its Closeable.
 * A JVM shutdown hook tears the environment down.
 */
package com.daldatix.server

import java.io.{Closeable, File}
import java.util.Properties

import akka.actor.{ActorSystem, Props}
import com.codahale.metrics.health.HealthCheckRegistry
import com.daldatix.apidata.InputValidator
import com.daldatix.license.License
import com.daldatix.server.aggregatedissues.dao.AggregatedIssuesSqlDao
import com.daldatix.server.aggregatedissues.{ AggregatedIssueSchedulingActor, AggregatedIssueService }
import com.daldatix.server.alerts.{ AlertNotifier, AlertService, AsteriskPatternMatcher, RuleExclusionsService, SystemAlertService }
import com.daldatix.server.alerts.dao.{ AlertDaoContext, SqlAlertsDao }
import com.daldatix.server.api.endpoints.websocket.WebClientsBroadcastActor
import com.daldatix.server.api.server.RequestHandler
import com.daldatix.server.api.{ CognitoRestClient, Endpoints, IntegrationServiceRestClient }
import com.daldatix.server.automation.AutomationService
import com.daldatix.server.backup.device.dao.SqlBackupScheduleDao
import com.daldatix.server.backup.device.{ BackupGateway, BackupScheduleService, BackupServiceClient }
import com.daldatix.server.channels.ChannelService
import com.daldatix.server.channels.dao.DefaultChannelsDao
import com.daldatix.server.collector.{ CollectorHubActor, CollectorRegistry }
import com.daldatix.server.common.data.SnapshotsDao
import com.daldatix.server.configuration.{ ConfigurationService, DefaultConfigurationService }
import com.daldatix.server.credentials.DefaultCredentialsService
import com.daldatix.server.credentials.dao.SqlCredentialsDao
import com.daldatix.server.devices.dao.{ MemoryDevicesDao, ParameterizedDevicesDao, SqlDevicesDao }
import com.daldatix.server.devices.labels.{ LabelsService }
import com.daldatix.server.devices.labels.dao.{ SqlLabelsDao, WrapperLabelDao }
import com.daldatix.server.devices.parameters.DeviceParameters
import com.daldatix.server.devices.DeviceService
import com.daldatix.server.jobs.dao.SqlJobsDao
import com.daldatix.server.jobs.JobsService
import com.daldatix.server.liveconfiguration.{ DoubleMetricFormatter, JValueMetricFormatter, LiveConfigurationGenerator, LiveConfigurationTagsStore }
import com.daldatix.server.license._
import com.daldatix.server.management.config.dao.PostgresConfigPropertyDao
import com.daldatix.server.metrics._
import com.daldatix.server.metrics.trends.{ BufferedTrendsDao, GenericTrendConverter, MetricToTrendableConverter }
import com.daldatix.server.monitor.devices.{ DevicesHeartbeatMonitor, DevicesHeartbeatMonitorActor }
import com.daldatix.server.monitor.{ ResourceMonitorCommands, ServerMonitorActor, ServerResourceMonitor }
import com.daldatix.server.notifications.DeviceAddedNotifier
import com.daldatix.server.rememberall.rrd.dao.TrendsDaoImpl
import com.daldatix.server.rememberall.rrdfs.RrdFs
import com.daldatix.server.rules.config.ConfigurationSetService
import com.daldatix.server.rules.config.dao.SqlConfigurationSetDao
import com.daldatix.server.rules.dao.{ CompositeRulesDao, InMemoryRulesDao, RulesDisableDao, SqlRulesDisableDao, SqlRulesExclusionsDao, SqlRulesLastUpdatedDao }
import com.daldatix.server.rules.data.MemoryMetaDao
import com.daldatix.server.rules.manager.PerAllowedDeviceRuleExecutor
import com.daldatix.server.rules.manager.alerts.{ Alerter, AlertItemKeyGenerator, RuleAlertParser, RuleAlertsProducer, StatusAlertItemKeyGenerator }
import com.daldatix.server.rules.manager.jobs.{ RuleJobFactory, RuleScheduler }
import com.daldatix.server.rules.service.RulesService
import com.daldatix.server.scheduler.DaldatixJobFactory
import com.daldatix.server.sensor.logic.ProcessManager
import com.daldatix.server.sensor.{ Manager, ProductInformation, ServicesController }
import com.daldatix.server.taskmanager.{ CollectorManager, CollectorTaskStore, ServerTaskManager }
import com.daldatix.server.trends.TrendsMeasurementRegistry
import com.daldatix.server.work.WorkManagerImpl
import com.daldatix.server.secure.SecureDb
import com.daldatix.timeseriesstore._
import com.daldatix.timeseriesstore.db._
import com.daldatix.timeseriesstore.index.{ BatchUpdateTagIndex, MemoryTagIndex }
import com.daldatix.utils.common.api.cloud.gateway.CloudGatewayApiClient
import com.daldatix.utils.common.boot.{ Application, Environment }
import com.daldatix.utils.common.cloud.{ CloudConfigManager, CloudGatewayActor }
import com.daldatix.utils.common.filesystem.FileUtils
import com.daldatix.utils.common.http.client.HttpClient
import com.daldatix.utils.common.http.server.{ HttpServer, HttpServerConfig }
import com.daldatix.utils.common.insight.{ ConnectivityService, InsightsLogger, TimedInsightLogSubscriber }
import com.daldatix.utils.common.insight.dto.InsightCredentialSetData
import com.daldatix.utils.common.insight.dto.manager.InsightVersionBuildData
import com.daldatix.utils.common.insight.restClient.InsightRestClient
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.sql.{ HikariConnectionPool, SqlDatabaseConnector }
import org.quartz.impl.StdSchedulerFactory
import scalikejdbc.ConnectionPoolFactoryRepository

/**
 * Plugs into the common boot Application, which calls start with the environment, the shared actor
 * system and the metric measurer, and uses appName below.
 */
object Bootstrap extends Application {
  val APPLICATION_NAME = "daldatix-server"
  /**
   * Used twice: first to build an actor selection path handed to Manager, later as the enforcer
   * actor's name. The two must match, because the selection finds its target by this name under
   * /user.
   */
  private val LICENSE_ENFORCER_ACTOR_NAME = "license-enforcer"
  /**
   * Config key for the timeout passed to the websocket endpoints.
   */
  private val TEST_INTERROGATION_TIMEOUT = "collector.test-interrogation-timeout"

  override def appName: String = APPLICATION_NAME
  /**
   * Returns the started HttpServer as the Closeable. Other objects built here stay alive through
   * the actor system, the shutdown hook or the references the endpoints hold.
   */
  override def start(environment: Environment, actorSystem: ActorSystem, metricMeasurer: MetricMeasurer): Closeable = {
    try {
      // These folders are made outside the inner try, so a failure here escapes start without the
      // print-and-exit handling below. FileUtils.mkdir returns the directory it made, and that
      // directory is later given to MetricsFileWriter and MetricsCloudUploader.
      val insightDirectory = new File(environment.homeDirectory, "insight")
      val daldatixMode = environment.config.getString("daldatix-mode")
      val cloudWriterDirectory = FileUtils.mkdir(environment.homeDirectory.getAbsolutePath, "metrics-writer")
      val cloudUploadDirectory = FileUtils.mkdir(environment.homeDirectory.getAbsolutePath, "metrics-upload")
      val cloudUploadDirectorySimple = FileUtils.mkdir(cloudUploadDirectory.toString, "simple")

      try {
        val dbDir = new File(environment.homeDirectory, "db")
        // forceMkdir creates the folder and any missing parents, or throws if it cannot. The trend
        // files under db/trends and the secure store file below both live in this folder.
        org.apache.commons.io.FileUtils.forceMkdir(dbDir)

        // Passed negated to WrapperLabelDao, so turning the auto-label flag on sends false to the
        // wrapper.
        val autoLabelFeatureOn = environment.config.getBoolean("feature-flag.auto-label")

        // The database is only set up when scalikejdbc has no pool registered under the Hikari
        // name. In that case the connector is set up with the metrics registry and migrated before
        // any SQL DAO below is used. If a pool already exists, db is None and the shutdown hook
        // has nothing to close.
        val db = ConnectionPoolFactoryRepository.get(HikariConnectionPool.NAME) match {
          case None => {
            val dbEnv = environment.config.getString("db-env")
            val sqlDatabaseConnector = new SqlDatabaseConnector(dbEnv)
            sqlDatabaseConnector.setup(metricMeasurer.registry)
            sqlDatabaseConnector.migrate()
            Some(sqlDatabaseConnector)
          }
          case default => None
        }

        // Updates global validator state from optional config lists before any endpoint that could
        // validate input is built. A missing key arrives as None.
        InputValidator.updateBlacklistSpecialCharacters(environment.config.getOptional[Seq[String]]("blacklist_special_characters"))
        InputValidator.updateBlacklistHtmlTags(environment.config.getOptional[Seq[String]]("blacklist_html_tags"))

        // The customerUniqueId read from this service is reused below by the cloud config manager,
        // cloud metrics store, collector manager, alert notifier, file writer, uploader and
        // Manager.
        val configurationService = DefaultConfigurationService()
        val gatewayApi = CloudGatewayApiClient(environment.config, actorSystem)
        val connectivityService = ConnectivityService(gatewayApi)
        // This gateway actor is unnamed. It is shared by the cloud config manager and the metrics
        // cloud uploader.
        val cloudGateway = actorSystem.actorOf(CloudGatewayActor.props(gatewayApi, metricMeasurer))
        val cloudConfigManager = new CloudConfigManager(cloudGateway, environment.config, daldatixMode, configurationService.customerUniqueId)

        // This is one of two parallel in-memory stores; the run-time snapshot side is here, with
        // JsonBlockStoreItem entries. Each store wraps a MemoryTagIndex, bounded by its own
        // index-max-removed-items setting, in a BatchUpdateTagIndex.
        val snapshotIndex = new BatchUpdateTagIndex[JsonBlockStoreItem](new MemoryTagIndex(environment.config.getInt("index-max-removed-items.snapshot")))
        val snapshotDb = new MemoryRunTimeMetricDatabase(environment.config, snapshotIndex, metricMeasurer)
        val runTimeMetricStore = new MemoryRunTimeMetricStoreService(environment.config, snapshotDb, metricMeasurer)
        // This is the time-series side of the same pattern, with TSBlockStoreItem entries. The
        // store built from it is shared by the metrics store adapter, the live configuration
        // generator, MetricsService and the rule job factory.
        val tsIndex = new BatchUpdateTagIndex[TSBlockStoreItem](new MemoryTagIndex(environment.config.getInt("index-max-removed-items.ts")))
        val tsDb = new MemoryTSDatabase(environment.config, tsIndex, metricMeasurer)
        val inMemTimeSeriesMetricStore = new MemoryTimeSeriesMetricStoreService(environment.config, tsDb, metricMeasurer)

        // Trend files are kept on disk under db/trends, and the advanced RRD mode comes from the
        // stored system config. The same trendsDao is read through the RRD-backed store, written
        // through BufferedTrendsDao in the bridge, and closed in the shutdown hook.
        val trendsDao = new TrendsDaoImpl(RrdFs(root = dbDir.toPath.resolve("trends"), environment.config, configurationService.getSysConfig.advancedRrdEnabled))
        val trendsRegistry = new TrendsMeasurementRegistry
        val queryParser = new RdfsQueryParser
        val rdfsTimeSeriesMetricStore = new RdfsTimeSeriesMetricStoreService(trendsDao, trendsRegistry, queryParser)
        // Combines the in-memory time-series store and the run-time store into the single store
        // that the bridge actor writes to.
        val metricsStore = new MetricStoreJavaAdapter(inMemTimeSeriesMetricStore, runTimeMetricStore, metricMeasurer)
        val snapshotsDao = new InMemorySnapshotsDao(runTimeMetricStore, new MetricToSnapshotConverter(), metricMeasurer)

        // Puts a cache of the configured capacity in front of the SQL tag dictionary. The cached
        // DAO is shared by the cloud metrics store and the metrics file writer.
        val metricsTagsDao = new MetricsTagsCacheStore(
          new SqlMetricsTagsDao(),
          environment.config.getLong("metric-tags-dictionary-cache.capacity")
        )(metricMeasurer)
        val cloudMetricStoreService = new CloudMetricsStoreService(cloudConfigManager, configurationService.customerUniqueId, queryParser, gatewayApi, metricsTagsDao)
        // Answers metric queries from four sources: in-memory time series, run-time snapshots, the
        // RRD trend files and the cloud store. The alerter and the endpoints receive it.
        val metricsService = new MetricsService(inMemTimeSeriesMetricStore, runTimeMetricStore, rdfsTimeSeriesMetricStore, cloudMetricStoreService)

        val insightRestClient = InsightRestClient(environment.config, actorSystem)
        // The two flags control whether insights are reported at all and whether they are still
        // reported when the connectivity service shows no connection.
        val insightsLogger = new InsightsLogger(
          connectivityService,
          environment.config.getBoolean("insights-reporter.enabled"),
          environment.config.getBoolean("insights-reporter.report-when-offline")
        )
        // The subscriber sends queued insights using the configured wait interval and message
        // count from the insights-reporter settings.
        insightsLogger.subscribe {
          new TimedInsightLogSubscriber(
            actorSystem,
            insightRestClient,
            environment.config.getDuration("insights-reporter.send-wait-interval"),
            environment.config.getInt("insights-reporter.send-wait-messages")
          )(metricMeasurer)
        }

        // A single labels DAO is shared by the labels service, the backup schedules, the
        // configuration sets, the SQL devices DAO, rule exclusions and the rules service.
        val labelsDao = new WrapperLabelDao(new SqlLabelsDao, !autoLabelFeatureOn)
        val labelsService = new LabelsService(labelsDao, insightsLogger)
        val backupScheduleDao = new SqlBackupScheduleDao(labelsDao)
        val configurationSetService = new ConfigurationSetService(new SqlConfigurationSetDao(labelsDao), insightsLogger)

        // The in-memory device index sits in front of SqlDevicesDao. Rule execution, the live
        // configuration generator and Manager use this DAO directly, while DeviceService goes
        // through the parameterized wrapper below.
        val devicesDao = new MemoryDevicesDao(
          new MemoryTagIndex(environment.config.getInt("index-max-removed-items.devices")),
          delegateDao = new SqlDevicesDao(labelsDao)
        )

        val backupHeartbeatTimeout = environment.config.getDuration("backup-service.heartbeat")
        val backupQueueSize = environment.config.getInt("backup-service.queue-size")
        val backupDispatcherName = environment.config.getString("backup-service.dispatcher")
        // The gateway calls this for each ip and port pair. Every call creates a new HttpClient
        // with the configured queue size and dispatcher, wrapped in a BackupServiceClient.
        val backupServiceApiBuilder = (ipAddress: String, port: Int) =>
          {
            val httpClient = new HttpClient(ipAddress, port, backupQueueSize, true, false, actorSystem, backupDispatcherName)
            new BackupServiceClient(httpClient)
          }
        // The gateway is built as a named actor, "backup-gateway", with the heartbeat timeout from
        // backup-service settings.
        val backupGateway = BackupGateway
          .builder(backupHeartbeatTimeout, backupServiceApiBuilder, metricMeasurer)
          .build(actorSystem, Some("backup-gateway"))
        val backupScheudleService = new BackupScheduleService(backupScheduleDao, backupGateway)
        val credentialsDao = new SqlCredentialsDao()
        val configPropertyDao = new PostgresConfigPropertyDao()
        val parameterizedDevicesDao = new ParameterizedDevicesDao(devicesDao, configPropertyDao, new DeviceParameters(environment.config))

        logger.info("Loading devices parameters from DB")
        // Parameters are loaded before DeviceService is built and before createDaldatixServer
        // runs, so those calls see the stored values.
        parameterizedDevicesDao.load()
        val devicesService = new DeviceService(parameterizedDevicesDao, labelsService, snapshotsDao, Some(backupGateway), backupScheudleService, insightsLogger)

        val liveConfigurationGenerator = new LiveConfigurationGenerator(
          inMemTimeSeriesMetricStore,
          runTimeMetricStore,
          new DoubleMetricFormatter,
          new JValueMetricFormatter,
          LiveConfigurationTagsStore.getStore,
          devicesDao
        )

        val cognitoClient = CognitoRestClient(environment.config, actorSystem)
        val integrationServiceClient = IntegrationServiceRestClient(environment.config, actorSystem)

        // The id of the device that represents this server. The resource monitor, Manager and the
        // license enforcer receive it, and the heartbeat monitor leaves it out.
        val daldatixServerDeviceId = devicesService.createDaldatixServer().id

        // Defaults to false when the key is absent. The partial update sets only the first field,
        // to Some(false), and passes None for the other eight.
        if (environment.config.getOptional[Boolean]("disable-insight-mandatory").getOrElse(false)) {
          logger.info("disable insight mandatory due to config disable-insight-mandatory")
          configurationService.setSysConfig(ConfigurationService.SysConfigPartialDataType(Some(false), None, None, None, None, None, None, None, None))
        }

        val collectorRegistry = new CollectorRegistry()
        // Creates the named task manager actor; its CollectorTaskStore uses the collector.job-ttl
        // duration.
        val serverTaskManagerRef = actorSystem.actorOf(
          ServerTaskManager.props(new CollectorTaskStore(environment.config.getDuration("collector.job-ttl")), metricMeasurer),
          "server-task-manager"
        )

        // Devices and credential sets are passed as functions, so the collector manager fetches
        // current data each time it calls them instead of keeping a copy from startup.
        val collectorManager = new CollectorManager(
          collectorRegistry,
          serverTaskManagerRef,
          devicesService.findAllDevices,
          () => credentialsDao.findAllCredentialSets(),
          setDeviceMonitoringState = (deviceId, newState) => devicesService.setDeviceState(deviceId, newState),
          customerId = configurationService.customerUniqueId
        )

        // The service receives both the collector manager and the backup gateway.
        val credentialsService = new DefaultCredentialsService(credentialsDao, Some(collectorManager), Some(backupGateway))
        val secureDb = new SecureDb
        // The same SecureDb instance is also passed to the rule job factory.
        val channelService = new ChannelService(new DefaultChannelsDao(secureDb), insightsLogger)

        val alertDaoContext = AlertDaoContext(environment.config)
        // These three feature flags are read once here and fixed into the notifier for the life of
        // the process.
        val enableEmailOnResolve = environment.config.getBoolean("feature-flag.enable-alert-resolve-email")
        val enableSmtp = environment.config.getBoolean("feature-flag.smtp")
        val enableSyslog = environment.config.getBoolean("feature-flag.syslog")
        val alertsDao = new SqlAlertsDao(alertDaoContext)
        val alertNotifier = new AlertNotifier(
          configurationService.customerUniqueId,
          cognitoClient,
          channelService,
          devicesService,
          integrationServiceClient,
          enableEmailOnResolve,
          enableSmtp,
          enableSyslog
        )

        val alerter = new Alerter(alertsDao, devicesService, metricsService, environment.config, insightsLogger)
        val disableInsightUpload = environment.config.getBoolean("feature-flag.disable-insight-upload")
        // The uploader flag is read from config a few lines above. The insight directory path is
        // created relative to the home directory but is not made here.
        val processManager = new ProcessManager(insightDirectory.getAbsolutePath, disableInsightUpload: Boolean)
        val rulesExclusionsDao = new SqlRulesExclusionsDao()
        // The composite DAO merges in-memory rules with SQL disable, last-updated and exclusion
        // data, plus configuration sets. It is also passed to createRuleJobFactory as its
        // RulesDisableDao.
        val rulesDao = new CompositeRulesDao(
          new InMemoryRulesDao(), new SqlRulesDisableDao(), new SqlRulesLastUpdatedDao(),
          rulesExclusionsDao, configurationSetService
        )

        val automationService = AutomationService(environment.config, actorSystem, configurationService)
        val aggregatedIssuesDao = new AggregatedIssuesSqlDao
        // The scheduling actor is unnamed. It is handed to AggregatedIssueService, which groups
        // issues using the aggregated-issue-window duration.
        val aggregatedIssueSchedulingActor = actorSystem.actorOf(
          AggregatedIssueSchedulingActor.props(
            aggregatedIssuesDao,
            alertsDao,
            integrationServiceClient,
            environment.config,
            Some(insightsLogger),
            metricMeasurer
          )
        )

        val aggregatedIssueService = new AggregatedIssueService(
          aggregatedIssuesDao,
          devicesService,
          alertsDao,
          configurationService,
          integrationServiceClient,
          aggregatedIssueSchedulingActor,
          environment.config.getDuration("aggregated-issue-window"),
          Some(insightsLogger)
        )

        val asteriskPatternMatcher = new AsteriskPatternMatcher
        // Reuses the exclusions DAO already inside rulesDao, so both read the same SQL exclusions.
        val ruleExclusionsService = new RuleExclusionsService(rulesExclusionsDao, asteriskPatternMatcher, labelsDao, devicesService)
        // Combines notification, persistence, rules, automation and issue aggregation. The rule
        // job factory, the system alert service and the device-added notifier all route through
        // it.
        val alertService = new AlertService(
          alertNotifier, alerter, alertsDao, rulesDao,
          configurationSetService, automationService, devicesService, aggregatedIssueService, ruleExclusionsService
        )
        val ruleJobFactory = createRuleJobFactory(
          devicesDao, inMemTimeSeriesMetricStore, snapshotsDao, alertService, secureDb,
          devicesService, rulesDao, configurationSetService,
          metricMeasurer, environment, configurationService
        )

        // A single Quartz scheduler is shared by RuleScheduler and Manager.
        val quartzScheduler = createQuartzScheduler(ruleJobFactory, processManager)
        val rulesScheduler = RuleScheduler(quartzScheduler, ruleJobFactory, environment.config, metricMeasurer)

        val keyGenerator = new AlertItemKeyGenerator
        // System alerts from the resource monitor, the heartbeat monitor, the license alerter and
        // the device store actor all go through this service.
        val systemAlertService = new SystemAlertService(configurationSetService, alertService, keyGenerator, rulesDao, configurationService)
        val rulesService = RulesService(rulesDao, rulesScheduler, configurationSetService, labelsDao, devicesService, alertService, ruleJobFactory, insightsLogger, ruleExclusionsService)

        // The named broadcast actor is shared by the device-added notifier, the websocket
        // endpoints and the v1 endpoints.
        val webClientsBroadcastNotifier = actorSystem.actorOf(WebClientsBroadcastActor.props(), "broadcast-notifier")
        val newlyAddedDevicesNotifier = actorSystem.actorOf(
          DeviceAddedNotifier.props(webClientsBroadcastNotifier, devicesService, alertService),
          name = "newly-added-devices-notifier"
        )

        val resourceMonitor = new ServerResourceMonitor(
          environment.config,
          daldatixServerDeviceId,
          backupGateway,
          systemAlertService,
          new ResourceMonitorCommands
        )

        // The resulting ActorRef is not kept. The actor is reached only by its name,
        // "server-resource-monitor".
        actorSystem.actorOf(
          ServerMonitorActor.props(
            resourceMonitor,
            environment.config,
            metricMeasurer
          ),
          name = "server-resource-monitor"
        )

        // The device list is taken anew on each call, and the server's own id is filtered out so
        // it never receives a heartbeat alert. Example: uids A, S and B with server id S give A
        // and B.
        val heartbeatMonitor = new DevicesHeartbeatMonitor(
          () => devicesService.getMonitorableDeviceUids.filterNot(_ == daldatixServerDeviceId),
          environment.config,
          systemAlertService,
          devicesService
        )

        // The actor runs on the on-demand dispatcher instead of the default one.
        actorSystem.actorOf(
          DevicesHeartbeatMonitorActor.props(
            heartbeatMonitor,
            environment.config,
            metricMeasurer
          ).withDispatcher("akka.dispatchers.on-demand-dispatcher"),
          name = "devices-heartbeat-monitor"
        )

        val collectorIdleTimeout = environment.config.getDuration("collector.idle-timeout")
        // Named "collector-registry". The v1 endpoints receive this reference.
        val collectorHubRef = actorSystem.actorOf(
          CollectorHubActor.props(collectorManager, collectorIdleTimeout, metricMeasurer),
          name = "collector-registry"
        )

        // When trends.exclude is absent, the list is empty and nothing is excluded. The generic
        // converters are passed as varargs.
        val excludeTrends = environment.config.getConfig("trends").getOptional[Seq[String]]("exclude")
          .getOrElse(Seq())
        val trendConverter = new MetricToTrendableConverter(excludeTrends, GenericTrendConverter.genericConverters: _*)

        val trendsStoreEnabledFlag = environment.config.getBoolean("feature-flag.trends-store-enabled")

        // The second parameter list gives the uploader the on-demand dispatcher as its execution
        // context. scan runs once here, before the file writer exists.
        val metricsCloudUploader = MetricsCloudUploader(
          configurationService.customerUniqueId,
          cloudUploadDirectorySimple,
          cloudConfigManager,
          cloudGateway
        )(actorSystem.dispatchers.lookup("akka.dispatchers.on-demand-dispatcher"))
        metricsCloudUploader.scan()

        // Hands the uploader's upload method to the writer as a callback. The writer receives both
        // the upload and the writer directories, while the uploader was given the simple
        // subfolder.
        val metricsFileWriter = MetricsFileWriter(
          configurationService.customerUniqueId,
          cloudUploadDirectory,
          cloudWriterDirectory,
          metricsCloudUploader.upload,
          cloudConfigManager, metricsTagsDao,
          connectivityService
        )

        // Props with a by-name constructor lets Akka create the bridge itself. The bridge feeds
        // the metrics store, buffered trends, the live configuration tags, the heartbeat monitor
        // and the file writer. Trend storage is controlled by the feature flag.
        val serverMetricsStoreBridgeRef = actorSystem.actorOf(
          Props(
            new ServerMetricsStoreBridge(
              metricsStore,
              trendConverter,
              new BufferedTrendsDao(trendsDao),
              LiveConfigurationTagsStore.getStore,
              heartbeatMonitor,
              metricsFileWriter,
              metricMeasurer,
              trendsStoreEnabled = trendsStoreEnabledFlag
            )
          ),
          "server-metrics-store-bridge"
        )

        // The dispatcher receives a list whose only entry is the bridge.
        val metricStores = List(serverMetricsStoreBridgeRef)
        val metricsDispatcher = actorSystem.actorOf(MetricsDispatcher.props(metricStores))

        val yamlBaseDir = environment.config.getString("rules.yaml-base-dir")
        val rulesOverwriteDirectory = new File(environment.config.getString("rules.overwrite-directory"))
        org.apache.commons.io.FileUtils.forceMkdir(rulesOverwriteDirectory)
        // In test mode a temporary file is used, so each run starts with a fresh store. Otherwise
        // the store lives in the db folder.
        val secureStoreFile = if (environment.config.getBoolean("test-mode")) File.createTempFile("temp", "daldatix-secure-store") else new File(dbDir, "daldatix-secure-store")
        // Must run before the Manager.getCustomerId and Manager.getLicenseService calls below. The
        // license enforcer selection can be passed before that actor exists, because an Akka actor
        // selection is looked up on each send.
        Manager.setupEnvironment(
          yamlBaseDir,
          rulesOverwriteDirectory.getAbsolutePath,
          insightsLogger,
          actorSystem,
          metricMeasurer,
          environment.config,
          collectorManager,
          credentialsService,
          alertsDao,
          devicesDao,
          daldatixServerDeviceId,
          configPropertyDao,
          channelService,
          new WorkManagerImpl(environment.config),
          secureStoreFile,
          true,
          processManager,
          quartzScheduler,
          configurationService.customerUniqueId,
          rulesScheduler,
          rulesDao,
          actorSystem.actorSelection("/user/" + LICENSE_ENFORCER_ACTOR_NAME)
        )

        // Records the version, build number and timestamp as an insight at startup.
        insightsLogger.append(
          InsightVersionBuildData(
            Manager.getCustomerId(),
            ProductInformation.getVersion,
            ProductInformation.getBuildNumber,
            System.currentTimeMillis()
          )
        )

        // Records how many credential sets exist at startup.
        insightsLogger.append(
          InsightCredentialSetData(
            Manager.getCustomerId(),
            credentialsService.findAllCredentialSets().size,
            System.currentTimeMillis()
          )
        );

        val jobsDao = new SqlJobsDao
        val jobsService = new JobsService(devicesService, collectorManager, jobsDao, insightsLogger)

        // The actor takes the same state-setting function as the collector manager, and it is
        // named from DeviceStoreActor.name.
        val deviceStoreActorRef = actorSystem.actorOf(
          DeviceStoreActor.props(
            devicesService,
            jobsService,
            newlyAddedDevicesNotifier,
            setDeviceMonitoringState = (deviceId, newState) => devicesService.setDeviceState(deviceId, newState),
            metricMeasurer = metricMeasurer,
            backupGateway = backupGateway,
            labelService = labelsService,
            systemAlertService = systemAlertService,
            credentialsService = credentialsService
          ),
          name = DeviceStoreActor.name
        )

        val licenseService = Manager.getLicenseService

        // create a trial license if no license is available
        if (licenseService.getLicenseInfo.isEmpty) {
          logger.info("Creating trial license")
          val builder = new License.Builder
          val simpleDevices: Int = environment.config.getOptional[Int]("trial-license.simple-devices") getOrElse 5
          val specialDevices: Int = environment.config.getOptional[Int]("trial-license.special-devices") getOrElse 0
          val days: Int = environment.config.getOptional[Int]("trial-license.days") getOrElse 15

          licenseService.updateLicenseData(builder.buildTrial(days, simpleDevices, specialDevices))
        }

        val servicesController = new ServicesController()
        // Checks the license and reports problems through system alerts and the services
        // controller.
        val licenseEnforcer = new LicenseEnforcer(new LicenseChecker(licenseService), servicesController, new LicenseAlerter(systemAlertService))
        // Creating the actor with this name is what makes the selection given to Manager resolve.
        val enforcer = actorSystem.actorOf(LicenseEnforcerActor.props(licenseEnforcer, daldatixServerDeviceId, metricMeasurer), LICENSE_ENFORCER_ACTOR_NAME)
        // Sends the first check. Its reSchedule flag is set to true.
        enforcer ! LicenseEnforcerActor.EnforceLicense(reSchedule = true)

        // Tears down Manager and then closes the trend files and the metrics writer. An Exception
        // there is printed, not rethrown. Closing the database sits after that try, so it still
        // runs when teardown throws, and Try absorbs any failure while closing.
        sys addShutdownHook {
          try {
            Manager.teardownEnvironment(true)

            trendsDao.close()
            metricsFileWriter.close()
          } catch {
            case e: Exception => {
              e.printStackTrace();
            }
          }
          scala.util.Try(db.map(_.close()))
        }

        // Websocket routes get the collector manager, the broadcast actor and the configured test
        // interrogation timeout.
        val websocketEndpoints = Endpoints.websockets(
          collectorManager,
          webClientsBroadcastNotifier,
          environment.config.getDuration(TEST_INTERROGATION_TIMEOUT),
          actorSystem
        )

        val endpoints = Endpoints.v1(
          metricMeasurer,
          metricsDispatcher,
          serverMetricsStoreBridgeRef,
          serverTaskManagerRef,
          collectorHubRef,
          collectorManager,
          deviceStoreActorRef,
          newlyAddedDevicesNotifier,
          devicesService,
          rulesService,
          alertService,
          systemAlertService,
          credentialsService,
          licenseService,
          channelService,
          configurationService,
          liveConfigurationGenerator,
          backupScheudleService,
          backupGateway,
          labelsService,
          jobsService,
          metricsService,
          processManager,
          resourceMonitor,
          aggregatedIssueService
        )

        // Joins the websocket routes, the v1 endpoints and an empty health check registry into one
        // route tree.
        val route = new RequestHandler(
          metricMeasurer,
          websocketEndpoints,
          new HealthCheckRegistry,
          actorSystem,
          endpoints
        ).routes()

        // Host and port settings come from HttpServerConfig, read from config. The started server
        // is the value start returns.
        val server = new HttpServer(HttpServerConfig.fromConfig(environment.config), route, actorSystem)
        server.start()

        server
      } catch {
        // Any Exception in the inner block is printed and the JVM is ended with status 1.
        case ex: Exception => {
          ex.printStackTrace();
          System.exit(1);
          throw ex;
        }
      }

    }
  }

  /**
   * Wires rule execution to alert production. The executor reads device metadata, time series and
   * snapshots and honours disabled rules and configuration sets, then RuleAlertsProducer turns the
   * results into alerts.
   */
  private def createRuleJobFactory(
    devicesDao: MemoryDevicesDao,
    timeSeriesStore: MemoryTimeSeriesMetricStoreService,
    snapshotsDao: SnapshotsDao,
    alertService: AlertService,
    secureDb: SecureDb,
    devicesServiceScala: DeviceService,
    rulesDisableDao: RulesDisableDao,
    configurationSetService: ConfigurationSetService,
    metricMeasurer: MetricMeasurer,
    environment: Environment,
    configurationService: ConfigurationService
  ) = {
    val enableCooldown = environment.config.getBoolean("feature-flag.enable-cooldown")
    // Builds its own chain of key generators, separate from the AlertItemKeyGenerator used by
    // SystemAlertService. Cooldown is fixed at startup by the feature flag.
    val ruleAlertsProducer = new RuleAlertsProducer(new RuleAlertParser(new StatusAlertItemKeyGenerator(new AlertItemKeyGenerator())), alertService, enableCooldown, configurationService)
    val metaDao = new MemoryMetaDao(devicesDao)
    // Reads from the same in-memory time-series store that the bridge writes to.
    val tsDao = new InMemoryTimeSeriesDao(environment.config, timeSeriesStore, metricMeasurer)
    val ruleExecutor = new PerAllowedDeviceRuleExecutor(metaDao, tsDao, snapshotsDao, devicesServiceScala, rulesDisableDao, configurationSetService)
    new RuleJobFactory(ruleExecutor, ruleAlertsProducer)
  }

  /**
   * Builds an in-memory Quartz scheduler. RAMJobStore keeps jobs and triggers only in memory, so
   * they are lost on restart. SimpleThreadPool with 10 threads limits how many jobs run at the
   * same time. A trigger that fires more than 60000 ms late counts as misfired. The update check
   * and RMI are switched off.
   */
  private def createQuartzScheduler(ruleJobFactory: RuleJobFactory, processManager: ProcessManager) = {
    val jobFactory = new DaldatixJobFactory(ruleJobFactory, processManager)
    val quartzProps = new Properties()
    quartzProps.setProperty("org.quartz.scheduler.skipUpdateCheck", "true")
    quartzProps.setProperty("org.quartz.scheduler.instanceName", "DefaultQuartzScheduler")
    quartzProps.setProperty("org.quartz.scheduler.rmi.export", "false")
    quartzProps.setProperty("org.quartz.scheduler.rmi.proxy", "false")
    quartzProps.setProperty("org.quartz.scheduler.wrapJobExecutionInUserTransaction", "false")
    quartzProps.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool")
    quartzProps.setProperty("org.quartz.threadPool.threadCount", "10")
    quartzProps.setProperty("org.quartz.threadPool.threadPriority", "5")
    quartzProps.setProperty("org.quartz.threadPool.threadsInheritContextClassLoaderOfInitializingThread", "true")
    quartzProps.setProperty("org.quartz.jobStore.misfireThreshold", "60000")
    quartzProps.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore")

    // The scheduler is created with these properties but not started here.
    val scheduler = new StdSchedulerFactory(quartzProps).getScheduler
    // Without this, Quartz would instantiate job classes itself. With it, DaldatixJobFactory builds
    // them with the rule job factory and process manager.
    scheduler.setJobFactory(jobFactory)
    scheduler
  }

}
