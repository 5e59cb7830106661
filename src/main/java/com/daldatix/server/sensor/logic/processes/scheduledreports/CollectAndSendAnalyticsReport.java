package com.daldatix.server.sensor.logic.processes.scheduledreports;

import com.daldatix.apidata.time.TimeSpan;
import com.daldatix.server.scheduler.ProcessScheduler;
import com.daldatix.server.sensor.Manager;
import com.daldatix.server.sensor.logic.DaldatixProcess;
import com.daldatix.utils.common.insight.InsightEvent;
import com.daldatix.utils.common.insight.restClient.InsightRestClient;

import akka.http.scaladsl.model.HttpResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
 * The insight upload process. Each run collects the analytics reports waiting in the insight
 * directory and sends them to the insight server. A report is a JSON file in the form the server
 * collects: the table under "eventName" and its events under "data". A report is deleted once the
 * server accepted it, and kept for the next run otherwise.
 */
public class CollectAndSendAnalyticsReport implements DaldatixProcess {

	private static final Logger logger = LoggerFactory.getLogger(CollectAndSendAnalyticsReport.class);

	private static final TimeSpan INITIAL_DELAY = TimeSpan.fromMinutes(5);
	private static final TimeSpan INTERVAL = TimeSpan.fromHours(1);
	private static final long SEND_TIMEOUT_SECONDS = 60;

	private final File insightDirectory;

	public CollectAndSendAnalyticsReport(String insightDirectory) {
		this.insightDirectory = new File(insightDirectory);
	}

	@Override
	public void schedule(ProcessScheduler scheduler) {
		scheduler.scheduleIndefinitely(this, INITIAL_DELAY, INTERVAL);
	}

	@Override
	public void execute() throws InterruptedException {
		File[] reports = insightDirectory.listFiles(File::isFile);
		if (reports == null || reports.length == 0) {
			return;
		}

		InsightRestClient insightServer = InsightRestClient.apply(Manager.getConfiguration(), Manager.getActorSystem());
		for (File report : reports) {
			try {
				JsObject content = JsonParser$.MODULE$.apply(ParserInput$.MODULE$.apply(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8))).asJsObject();
				String table = ((JsString) content.fields().apply("eventName")).value();
				List<InsightEvent> events = new ArrayList<>();
				for (JsValue event : JavaConverters.seqAsJavaList(((JsArray) content.fields().apply("data")).elements())) {
					events.add(new ReportedEvent(table, event.asJsObject()));
				}

				HttpResponse response = Await.result(insightServer.sendInsightEvents(table, JavaConverters.asScalaBuffer(events).toList()),
						Duration.create(SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS));
				if (response.status().isSuccess()) {
					Files.delete(report.toPath());
				} else {
					logger.warn("The insight server did not accept the analytics report {}: {}", report, response.status());
				}
			} catch (InterruptedException e) {
				throw e;
			} catch (Exception e) {
				logger.error("Failed to send the analytics report " + report, e);
			}
		}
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
