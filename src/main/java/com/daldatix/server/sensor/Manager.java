package com.daldatix.server.sensor;

import akka.actor.ActorSelection;
import akka.actor.ActorSystem;

import com.daldatix.apidata.time.TimeUtils;
import com.daldatix.license.LicenseManager;
import com.daldatix.server.alerts.dao.AlertsDao;
import com.daldatix.server.channels.Channel;
import com.daldatix.server.channels.ChannelService;
import com.daldatix.server.channels.smtp.SmtpChannel;
import com.daldatix.server.channels.snmp.SnmpChannel;
import com.daldatix.server.credentials.CredentialsService;
import com.daldatix.server.devices.dao.DevicesDao;
import com.daldatix.server.devices.dao.MemoryDevicesDao;
import com.daldatix.server.license.LicenseService;
import com.daldatix.server.management.config.dao.ConfigPropertyDao;
import com.daldatix.server.rules.dao.CompositeRulesDao;
import com.daldatix.server.rules.library.ConditionExpressionBuilderConfig;
import com.daldatix.server.rules.library.ConditionParserConfig;
import com.daldatix.server.rules.library.TagsStoreConditionBuilderConfig;
import com.daldatix.server.rules.library.yamlrules.YamlRuleProcessor;
import com.daldatix.server.rules.library.yamlrules.YamlRuleProcessorConfig;
import com.daldatix.server.rules.manager.RuleLoader;
import com.daldatix.server.rules.manager.factory.FileSystemRuleFactory;
import com.daldatix.server.rules.manager.factory.RuleFactory;
import com.daldatix.server.rules.manager.factory.RuntimeRuleCompiler;
import com.daldatix.server.rules.manager.factory.StaticRuleFactory;
import com.daldatix.server.rules.manager.factory.SystemRuleFactory;
import com.daldatix.server.rules.manager.jobs.RuleScheduler;
import com.daldatix.server.scheduler.ProcessScheduler;
import com.daldatix.server.sensor.db.SecureStore;
import com.daldatix.server.sensor.logic.DaldatixProcess;
import com.daldatix.server.sensor.logic.ProcessManager;
import com.daldatix.server.sensor.models.integration.networkinfo.DaldatixForItSensorDeviceModel;
import com.daldatix.server.sensor.snmp.agent.AgentManager;
import com.daldatix.server.taskmanager.CollectorManager;
import com.daldatix.server.utils.io.DebugUtils;
import com.daldatix.server.work.WorkManager;
import com.daldatix.utils.common.boot.config.TypesafeConfiguration;
import com.daldatix.utils.common.filesystem.FileSystemListener;
import com.daldatix.utils.common.filesystem.FileSystemWatcher;
import com.daldatix.utils.common.insight.InsightsLogger;
import com.daldatix.utils.common.instrument.measures.MetricMeasurer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.nio.file.WatchEvent;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Stack;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.JavaConverters;
import scala.collection.Seq;

/**
 * Manager for initializing the environment of the Daldatix Server Logic. This also allows tearing down the environment,
 * if required.
 *
 */
public class Manager {
	private static final Logger logger = LoggerFactory.getLogger(Manager.class);

	private static volatile SensorState sensorState = SensorState.NOT_STARTED;

	private static volatile SensorStoppingProgress sensorStoppingProgress = new SensorStoppingProgress(SensorStoppingState.NOT_STARTED);

	private static WorkManager workManagerToUse;
	/**
	 * Components are shut down last-in-first-out during teardown. Every access to this stack is
	 * guarded by synchronizing on the stack itself.
	 */
	private static final Stack<Shutdownable> shutdownables = new Stack<>();

	private static Scheduler quartzScheduler;
	private static ProcessManager processManager;

	private static ProcessScheduler processScheduler;
	private static FileSystemWatcher ruleWatcher;
	private static RuleScheduler ruleScheduler;

	private static DevicesDao devicesDao;
	private static String daldatixServerDeviceId;

	private static AlertsDao alertsDao;
	private static ChannelService channelService;

	private static LicenseService licenseService;

	private static CredentialsService credentialsService;

	private static Calendar startTime;

	private static DaldatixForItSensorDeviceModel daldatixServer = new DaldatixForItSensorDeviceModel();

	private static ConfigPropertyDao configPropertyDao;

	private static String customerId;

	private static CollectorManager collectorManager;

	private static ActorSystem actorSystem;
	private static TypesafeConfiguration configuration;

	public Manager() {
	}

	/**
	 * Setup the core ILS environment.
	 * 
	 * @throws Exception
	 *             if there was any error during the setup of the environment
	 */
	public static synchronized void setupEnvironment(String rulesYamlBaseDir, String rulesOverwriteDirectory, InsightsLogger insightsLogger, ActorSystem actorSystem,
			MetricMeasurer metricMeasurer, TypesafeConfiguration configurationManager, CollectorManager collectorManager, CredentialsService credentialsService,
			AlertsDao alertsDao, MemoryDevicesDao devicesDao, String daldatixServerDeviceId, ConfigPropertyDao configPropertyDao, ChannelService channelService,
			WorkManager mainWorkManager, File secureStorageFile, boolean startSnmpAgent, ProcessManager processManager, Scheduler quartzScheduler,
			String customerId, RuleScheduler ruleScheduler, CompositeRulesDao rulesDao, ActorSelection licenseEnforcerActor) throws Exception {
		// Nothing in this method sets STARTING_UP, so only another caller could make this check see
		// that state. A call while set up or still shutting down changes nothing.
		if (SensorState.STARTED == sensorState || SensorState.STARTING_UP == sensorState || SensorState.SHUTTING_DOWN == sensorState) {
			return;
		}
		Manager.actorSystem = actorSystem;
		Manager.configuration = configurationManager;
		Manager.alertsDao = alertsDao;
		Manager.configPropertyDao = configPropertyDao;
		Manager.processManager = processManager;
		Manager.quartzScheduler = quartzScheduler;
		Manager.customerId = customerId;
		Manager.ruleScheduler = ruleScheduler;
		Manager.daldatixServerDeviceId = daldatixServerDeviceId;

		try {
			Manager.collectorManager = collectorManager;
			Manager.credentialsService = credentialsService;
			Manager.channelService = channelService;

			startTime = Calendar.getInstance();
			logger.info("Setting up environment, version: " + ProductInformation.getVersionWithGitSha1());
			workManagerToUse = mainWorkManager;

			logger.info("Loading the secure store");
			// The secure store has to be loaded before the license service below reads
			// SecureStore.getInstance().
			SecureStore.loadFromFile(secureStorageFile);

			logger.info("Creating trigger manager...");

			Manager.devicesDao = devicesDao;

			// If the public key resource is missing from the classpath, this stream is null, and
			// LicenseManager receives that null unchanged.
			InputStream pubkeyInputStream = LicenseManager.class.getClassLoader().getResourceAsStream("com/daldatix/server/resources/keys/daldatix-pubkey.der");
			LicenseManager licenseManager = new LicenseManager(pubkeyInputStream, null);
			licenseService = new LicenseService(SecureStore.getInstance(), devicesDao, licenseManager, licenseEnforcerActor, insightsLogger);

			processScheduler = new ProcessScheduler(quartzScheduler);

			logger.info("Initializing the rule manager");
			StaticRuleFactory staticRuleFactory = new StaticRuleFactory();
			int maxRemainingTextSizeForErrorMsg = configuration.getInt("rules.max-remaining-text-size-for-error-message");
			ConditionParserConfig conditionParserConfig = new ConditionParserConfig(maxRemainingTextSizeForErrorMsg);
			TagsStoreConditionBuilderConfig tagsStoreConditionBuilderConfig = new TagsStoreConditionBuilderConfig();
			ConditionExpressionBuilderConfig conditionExpressionBuilderConfig = new ConditionExpressionBuilderConfig();
			YamlRuleProcessorConfig yamlRuleProcessorConfig = new YamlRuleProcessorConfig(conditionParserConfig, tagsStoreConditionBuilderConfig,
					conditionExpressionBuilderConfig);
			FileSystemRuleFactory fsRuleFactory = new FileSystemRuleFactory(new RuntimeRuleCompiler(), new YamlRuleProcessor(yamlRuleProcessorConfig));
			SystemRuleFactory systemRuleFactory = new SystemRuleFactory();
			RuleFactory ruleFactory = new RuleFactory(staticRuleFactory, fsRuleFactory, insightsLogger, systemRuleFactory);
			RuleLoader ruleLoader = new RuleLoader(ruleFactory, ruleScheduler, rulesDao);
			// Rules are loaded once synchronously, so a bad rule set fails setup before the
			// watcher is created.
			ruleLoader.load(rulesOverwriteDirectory, rulesYamlBaseDir);

			// reload the rules whenever the overwrite directory changes
			ruleWatcher = new FileSystemWatcher(new FileSystemListener() {
				@Override
				public void onEvent(WatchEvent<?> watchEvent) throws Throwable {
					ruleLoader.load(rulesOverwriteDirectory, rulesYamlBaseDir);
				}

				@Override
				public void onExit() {
					ruleScheduler.stop();
				}
			});
			// Only the overwrite directory is watched. Changes under the base YAML directory are
			// picked up only at the next reload.
			ruleWatcher.watch(JavaConverters.asScalaBuffer(Collections.singletonList(rulesOverwriteDirectory)).toList());

			logger.info(String.format("Current date for sensor \"%s\": %s", daldatixServer.getCompleteName(), TimeUtils.getCalendarString(DateTime.now())));

			if (startSnmpAgent) {
				logger.info("Starting the SNMP agent manager");
				try {
					AgentManager.getInstance().start();
				} catch (Exception ex) {
					// The bind error may be nested inside the exception chain, so the cause chain
					// is searched for it. A null result means no BindException was found.
					BindException bindEx = (BindException) DebugUtils.getException(ex, Collections.singletonList(BindException.class));
					// The only bind failure tolerated is one whose text contains "Permission
					// denied". Any other agent failure aborts setup.
					if (null != bindEx && bindEx.toString().contains("Permission denied")) {
						logger.info("SNMP AGENT FAILED TO START. PROBABLY DUE TO LOW PRIVILEGES. CONTINUING...");
					} else {
						throw ex;
					}
				}
			}

			// if we got here, we are good to go
			sensorState = SensorState.STARTED;

			logger.info("Environment setup complete.");
		} catch (Exception ex) {
			// After a failure the state is reset so that a later call can try setup again.
			sensorState = SensorState.NOT_STARTED;

			// check if we need to stop the snmp agent
			try {
				if (AgentManager.getInstance().isStarted()) {
					// stop if truly started
					logger.info("Error during setup, attempting to stop the SNMP agent manager");
					AgentManager.getInstance().stop();
				}
			} catch (Exception e1) {
			}

			DebugUtils.logError(logger, "Error during environment setup.", ex);

			throw ex;
		}
	}

	/**
	 * Restarts Quartz when it has never started or was put on standby by stopManagers. A scheduler
	 * that has been shut down cannot be restarted, so this must not run after teardown.
	 */
	public static void startManagers() throws SchedulerException {
		if (!quartzScheduler.isStarted() || quartzScheduler.isInStandbyMode()) {
			quartzScheduler.start();
		}

		if (!processManager.isStarted()) {
			processManager.start(processScheduler);
		}
	}

	/**
	 * Puts Quartz on standby instead of shutting it down, so that startManagers can resume it
	 * later.
	 */
	public static void stopManagers() throws SchedulerException {
		if (processManager.isStarted()) {
			processManager.shutdown();
			processScheduler.doShutdown();
		}
		if (quartzScheduler.isStarted()) {
			quartzScheduler.standby();
		}
	}

	public static boolean isRunning() {
		return sensorState == SensorState.STARTED;
	}

	/**
	 * Tear-down the core ILS environment on a separate thread.
	 * 
	 * @param waitForComplete
	 *            whether to wait for the tear-down thread to finish
	 */
	public static void teardownEnvironment(boolean waitForComplete) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		// Teardown runs on its own thread. If waitForComplete is false the caller returns at once
		// and can track progress through getSensorStoppingProgress.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Returning here makes teardown a no-op when it is not started, still starting, or
				// already shutting down. Because the check and the set below are not atomic, two
				// teardowns started at nearly the same moment could both get past it.
				if (sensorState == SensorState.NOT_STARTED || sensorState == SensorState.STARTING_UP || sensorState == SensorState.SHUTTING_DOWN) {
					return;
				}

				// Once SHUTTING_DOWN is set, register and unregister calls are ignored, so the
				// stack stays fixed while it is drained.
				sensorState = SensorState.SHUTTING_DOWN;

				try {
					// first, stop the managers
					logger.info("Stopping the rule and process managers...");
					updateSensorStoppingProgress(SensorStoppingState.PROCESS_MANAGER);

					// stop scheduler and manager
					if (null != processManager) {
						processManager.shutdown();
						// Each reference is nulled after shutdown, so getProcesses returns an
						// empty array from now on.
						processManager = null;
					} else {
						logger.info("Process manager was not started successfully during setup, so no attempt to stop it will be done now.");
					}

					if (null != ruleWatcher) {
						ruleScheduler.stop();
						ruleWatcher.stop();
						ruleWatcher = null;
					} else {
						logger.info("Rule loader was not started successfully during setup, so no attempt to stop it will be done now.");
					}

					if (null != processScheduler) {
						processScheduler.doShutdown();
						processScheduler = null;
					} else {
						logger.info("Process scheduler was not started successfully during setup, so no attempt to stop it will be done now.");
					}

					if (null != quartzScheduler) {
						try {
							// Passing true waits for running jobs to complete before this returns.
							quartzScheduler.shutdown(true);
						} catch (SchedulerException e) {
							logger.error("Failed shutting down quartz scheduler", e);
						}
						quartzScheduler = null;
					} else {
						logger.info("Quartz scheduler was not started successfully during setup, so no attempt to stop it will be done now.");
					}

					logger.info("Stopping the collector...");
					// This only advances the progress state. No collector call is made here.
					updateSensorStoppingProgress(SensorStoppingState.COLLECTOR);

					// next, close other items
					logger.info("Shutting down the shutdownables...");
					updateSensorStoppingProgress(SensorStoppingState.DEVICES);
					synchronized (shutdownables) {
						// A failure in one component is logged and the loop moves on, so the
						// remaining components are still shut down.
						while (!shutdownables.isEmpty()) {
							try {
								Shutdownable shutdownable = shutdownables.pop();
								logger.info("Shutting down a shutdownable: " + shutdownable.getClass().getName());
								shutdownable.doShutdown();
							} catch (Exception ex) {
								DebugUtils.logError(logger, "Exception while shutting down component", ex);
							}
						}

						logger.info("Done with the shutdownables.");
					}

					// now, stop the SNMP agent if it was started
					if (AgentManager.getInstance().isStarted()) {
						logger.info("Stopping the SNMP agent manager...");
						updateSensorStoppingProgress(SensorStoppingState.SNMP_AGENT);
						AgentManager.getInstance().stop();
					}

					// all done... close the secure store
					logger.info("SecureStore - Closing...");
					updateSensorStoppingProgress(SensorStoppingState.SECURE_STORE);
					SecureStore.getInstance().close();
					logger.info("Disabling metrics collection...");
					logger.info("Environment teardown is complete.");
					updateSensorStoppingProgress(SensorStoppingState.DONE);
					// NOT_STARTED is restored only on success. If an exception occurs the state
					// stays SHUTTING_DOWN, so later setup and teardown calls are both ignored.
					sensorState = SensorState.NOT_STARTED;
				} catch (Exception ex) {
					DebugUtils.logError(logger, "Error during environment teardown, system unstable!", ex);
				} finally {
					// reset the start time
					startTime = null;
				}

			}
		}, "teardownEnvironment");
		
		thread.start();
		if(waitForComplete) {
			try {
				// If interrupted, the wait ends silently, the interrupt flag is not restored, and
				// teardown keeps running in the background.
				thread.join();
			} catch (InterruptedException e) {	}
		}
	}

	/**
	 * Return the customer id.
	 * 
	 * @return the customer id.
	 */
	@Deprecated
	public static String getCustomerId() {
		return customerId;
	}

	/**
	 * Return the work manager used to schedule the various processing threads.
	 * 
	 * @return the work manager used to schedule the various processing threads.
	 */
	public static WorkManager getWorkManagerToUse() {
		return workManagerToUse;
	}

	/**
	 * Return the date and time the system was started.
	 * 
	 * @return the date and time the system was started.
	 */
	public static Calendar getStartTime() {
		// Returns null before setup and after any teardown.
		return startTime;
	}

	/**
	 * Allows the API to retrieve all the processes.
	 * 
	 * @return an array of all processes which are being managed by the process manager, or an empty array if there is none.
	 */
	public static DaldatixProcess[] getProcesses() {
		if (null != processManager) {
			return processManager.getProcesses();
		} else {
			return new DaldatixProcess[0];
		}
	}

	public static ProcessManager getProcessManager() {
		return processManager;
	}

	/**
	 * Return a DAO object to be able to access information about devices.
	 * 
	 * @return a DAO object to be able to access information about devices.
	 */
	public static DevicesDao getDevicesDao() {
		return devicesDao;
	}

	/**
	 * Return a reference to the Alerts DAO object.
	 * 
	 * @return a reference to the Alerts DAO object.
	 */
	public static AlertsDao getAlertsDao() {
		return alertsDao;
	}

	/**
	 * Return a reference to the Config properties DAO object.
	 * 
	 * @return a reference to the Config properties DAO object.
	 */
	public static ConfigPropertyDao getConfigPropertyDao() {
		return configPropertyDao;
	}

	/**
	 * Registers a shutdownable for shutdown. This is a stack so the last item registered will be shutdown first.
	 * 
	 * @param obj
	 *            the object to register for shutdown
	 */
	public static void registerForShutdown(Shutdownable obj) {
		// check if no shutdown is in progress
		if (sensorState != SensorState.SHUTTING_DOWN) {
			synchronized (shutdownables) {
				shutdownables.add(obj);
			}
		}
	}

	/**
	 * Unregisters a shutdownable for shutdown. This is a stack so the last item registered will be shutdown first.
	 * 
	 * @param obj
	 *            the object to unregister for shutdown
	 */
	public static void unregisterForShutdown(Shutdownable obj) {
		// check if no shutdown is in progress
		if (sensorState != SensorState.SHUTTING_DOWN) {
			synchronized (shutdownables) {
				shutdownables.remove(obj);
			}
		}
	}

	/**
	 * Return an object which describes the sensor stopping progress.
	 * 
	 * @return an object which describes the sensor stopping progress.
	 */
	public static SensorStoppingProgress getSensorStoppingProgress() {
		return sensorStoppingProgress;
	}

	/**
	 * Update the sensor stopping progress state to a new state.
	 * 
	 * @param state
	 *            the state to update to.
	 */
	private static void updateSensorStoppingProgress(SensorStoppingState state) {
		sensorStoppingProgress = new SensorStoppingProgress(state);
	}

	/**
	 * Return all configured SMTP channels.
	 */
	public static Collection<SmtpChannel> getSMTPServers() {
		// Each generic Channel is wrapped in a new SmtpChannel, so the result is a fresh list on
		// every call. Throws if called before setup has set channelService.
		Seq<Channel> allChannels = channelService.getAllChannels(SmtpChannel.ChannelType());
		return JavaConverters.seqAsJavaList(allChannels).stream().map(SmtpChannel::new).collect(Collectors.toList());
	}

	/**
	 * Return all configured SNMP channels.
	 */
	public static Collection<SnmpChannel> getSNMPServers() {
		Seq<Channel> allChannels = channelService.getAllChannels(SnmpChannel.ChannelType());
		return JavaConverters.seqAsJavaList(allChannels).stream().map(SnmpChannel::new).collect(Collectors.toList());
	}

	public static ChannelService getChannelService() {
		return channelService;
	}

	public static LicenseService getLicenseService() {
		return licenseService;
	}

	public static DaldatixForItSensorDeviceModel getDaldatixServer() {
		return daldatixServer;
	}

	public static CredentialsService getCredentialsService() {
		return credentialsService;
	}

	public static CollectorManager getCollectorManager() {
		return collectorManager;
	}

	public static TypesafeConfiguration getConfiguration() {
		return configuration;
	}

	public static ActorSystem getActorSystem() {
		return actorSystem;
	}

	public static String getDaldatixServerDeviceId() {
		return daldatixServerDeviceId;
	}

}
