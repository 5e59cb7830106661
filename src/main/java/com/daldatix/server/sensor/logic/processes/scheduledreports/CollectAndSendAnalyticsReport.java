package com.daldatix.server.sensor.logic.processes.scheduledreports;

import com.daldatix.apidata.time.TimeSpan;
import com.daldatix.license.License;
import com.daldatix.server.insight.InsightLicenseData;
import com.daldatix.server.scheduler.ProcessScheduler;
import com.daldatix.server.sensor.Manager;
import com.daldatix.server.sensor.ProductInformation;
import com.daldatix.server.sensor.logic.DaldatixProcess;
import com.daldatix.utils.common.boot.config.TypesafeConfiguration;
import com.daldatix.utils.common.insight.InsightEvent;
import com.daldatix.utils.common.insight.dto.InsightCredentialSetData;
import com.daldatix.utils.common.insight.dto.manager.InsightVersionBuildData;
import com.daldatix.utils.common.insight.restClient.InsightRestClient;

import akka.http.scaladsl.model.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.collection.JavaConverters;
import scala.concurrent.Await;
import scala.concurrent.duration.Duration;
import spray.json.JsArray;
import spray.json.JsObject;
import spray.json.JsString;
import spray.json.JsValue;
import spray.json.JsonParser$;
import spray.json.ParserInput$;

/**
 * The insight upload process. Each run collects the analytics report of this server (its version and
 * build, its licence and its credential set count) into the insight directory, then sends the
 * reports waiting there to the insight server. A report is a JSON file holding one entry per table in
 * the form the server collects: the table under "eventName" and its events under "data". A report is
 * deleted once the server accepted all of it, and kept for the next run otherwise. It first runs
 * insight-upload.initial-delay after the managers start, then every insight-upload.interval.
 */
public class CollectAndSendAnalyticsReport implements DaldatixProcess {

	private static final Logger logger = LoggerFactory.getLogger(CollectAndSendAnalyticsReport.class);

	private static final long SEND_TIMEOUT_SECONDS = 60;

	private final File insightDirectory;
	private InsightRestClient insightServer;

	public CollectAndSendAnalyticsReport(String insightDirectory) {
		this.insightDirectory = new File(insightDirectory);
	}

	@Override
	public void schedule(ProcessScheduler scheduler) {
		TypesafeConfiguration config = Manager.getConfiguration();
		scheduler.scheduleIndefinitely(this, TimeSpan.fromMilliseconds(config.getDuration("insight-upload.initial-delay").toMillis()),
				TimeSpan.fromMilliseconds(config.getDuration("insight-upload.interval").toMillis()));
	}

	/**
	 * Runs one at a time, so a report is never sent twice by runs that overlap.
	 */
	@Override
	public synchronized void execute() throws InterruptedException {
		try {
			collect();
		} catch (Exception e) {
			logger.error("Failed to collect the analytics report", e);
		}

		File[] reports = insightDirectory.listFiles(File::isFile);
		if (reports == null || reports.length == 0) {
			return;
		}

		if (insightServer == null) {
			insightServer = InsightRestClient.apply(Manager.getConfiguration(), Manager.getActorSystem());
		}
		for (File report : reports) {
			try {
				boolean accepted = true;
				JsArray tables = (JsArray) JsonParser$.MODULE$.apply(ParserInput$.MODULE$.apply(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8)));
				for (JsValue entry : JavaConverters.seqAsJavaList(tables.elements())) {
					JsObject content = entry.asJsObject();
					String table = ((JsString) content.fields().apply("eventName")).value();
					List<InsightEvent> events = new ArrayList<>();
					for (JsValue event : JavaConverters.seqAsJavaList(((JsArray) content.fields().apply("data")).elements())) {
						events.add(new ReportedEvent(table, event.asJsObject()));
					}

					HttpResponse response = Await.result(insightServer.sendInsightEvents(table, JavaConverters.asScalaBuffer(events).toList()),
							Duration.create(SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS));
					if (!response.status().isSuccess()) {
						logger.warn("The insight server did not accept the analytics report {}: {}", report, response.status());
						accepted = false;
					}
				}
				if (accepted) {
					Files.delete(report.toPath());
				}
			} catch (InterruptedException e) {
				throw e;
			} catch (Exception e) {
				logger.error("Failed to send the analytics report " + report, e);
			}
		}
	}

	/**
	 * Writes this run's report into the insight directory.
	 */
	private void collect() throws IOException {
		String instanceId = Manager.getCustomerId();
		long now = System.currentTimeMillis();
		List<InsightEvent> events = new ArrayList<>();
		events.add(new InsightVersionBuildData(instanceId, ProductInformation.getVersion(), ProductInformation.getBuildNumber(), now));
		Option<License> license = Manager.getLicenseService().getLicenseInfo();
		if (license.isDefined()) {
			events.add(InsightLicenseData.updated(license.get()));
		}
		events.add(new InsightCredentialSetData(instanceId, Manager.getCredentialsService().findAllCredentialSets().size(), now));

		String report = events.stream()
				.map(event -> "{\"eventName\":\"" + event.tableKey() + "\",\"data\":[" + event.toJsonObject() + "]}")
				.collect(Collectors.joining(",", "[", "]"));
		Files.createDirectories(insightDirectory.toPath());
		Files.write(new File(insightDirectory, "analytics-report-" + now + ".json").toPath(), report.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public String getName() {
		return "CollectAndSendAnalyticsReport";
	}

	@Override
	public boolean canBeExecutedNow() {
		return true;
	}

	@Override
	public boolean canShutdown() {
		return true;
	}

	/**
	 * One event of a report, sent as it was stored.
	 */
	private static class ReportedEvent implements InsightEvent {
		private final String table;
		private final JsObject event;

		ReportedEvent(String table, JsObject event) {
			this.table = table;
			this.event = event;
		}

		@Override
		public String tableKey() {
			return table;
		}

		@Override
		public JsObject toJsonObject() {
			return event;
		}
	}
}
