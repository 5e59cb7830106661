package com.daldatix.server.metrics

import akka.actor.Props
import com.daldatix.apidata.metrics._
import com.daldatix.server.liveconfiguration.LiveConfigurationTagsStore
import com.daldatix.server.metrics.trends.{BufferedTrendsDao, MetricToTrendableConverter}
import com.daldatix.server.monitor.devices.DevicesHeartbeatMonitor
import com.daldatix.timeseriesstore.db.MetricStoreJavaAdapter
import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

import scala.collection.mutable
import scala.util.{Failure, Success, Try}

/**
 * Actor which bridges incoming metrics to their stores
 *
 * @param store to insert metrics into
 */
class ServerMetricsStoreBridge(store: MetricStoreJavaAdapter,
                               trendConverter: MetricToTrendableConverter,
                               trendDao: BufferedTrendsDao,
                               liveConfigurationTagsStore: LiveConfigurationTagsStore,
                               devicesHeartbeatMonitor: DevicesHeartbeatMonitor,
                               metricsFileWriter: MetricsFileWriter,
                               val metricMeasurer: MetricMeasurer,
                               trendsStoreEnabled: Boolean = true) extends DaldatixActor {

  override def receive: Receive = {
    case m: MetricMessage =>
      val metrics = m.metrics
      val globalTags = m.tags
      val throughput = metricMeasurer.getMeter("com.daldatix.server.metric_throughput")
      // Counts every received metric, including ones that later fail.
      throughput.mark(metrics.size)

      var acceptedMetrics = 0
      val failedReasons = mutable.ArrayBuffer.empty[String]

      // devices that reported metrics in this message, used for heartbeat notification
      val receivedDevices = mutable.Set[String]()
      metrics.foreach(metric => {
        // The DeviceId tag is read from the metric's tags merged with the global tags; the set keeps each
        // device once per message.
        (metric.tags ++ globalTags).get(GlobalTags.DeviceId).foreach(receivedDevices.add)
        
        // Insert to live configuration tags store
        liveConfigurationTagsStore.insert(metric.withTags(globalTags).tags)

        if (trendsStoreEnabled) {
          insertToTrends(metric, globalTags)
        }

        val insertResult = insertToStore(metric, globalTags)

        insertResult match {
          case Success(_) =>
            acceptedMetrics += 1
          case Failure(e) =>
            val message = s"Failed to insert the following metric to a store: $metric"
            failedReasons.append(message + s". Cause: $e")
            logger.error(message, e)
        }
      })
      // Heartbeats are sent once per message, after every metric is handled, whether or not its
      // inserts succeeded.
      devicesHeartbeatMonitor.notify(receivedDevices.toSeq)

      // All received metrics are written to files, including ones the store rejected, and without
      // the global tags.
      metricsFileWriter.writeMetricsToFiles(metrics)
  }

  /**
   * Converts a given metric to a trendable and commits it to the trends store
   *
   * @param globalTags are tags that are common to all metrics in this message.
   */
  private def insertToTrends(metric: Metric, globalTags: Map[String, String]): Unit = {
    measure("com.daldatix.trends.insertions") {
      trendConverter.toTrend(metric.withTags(globalTags)) match {
        // A conversion can yield several trends; each is stored under the original metric's
        // timestamp.
        case Right(trend) => trend.foreach(trendDao.add(_, metric.timeStamp))
        // A trend failure is only logged and does not mark the metric as failed.
        case Left(message) => logger.error(s"Failed to convert metric to trend. Cause: $message")
      }
    }
  }

  /**
   * Inserts the metric to its store
   *
   * @param globalTags are tags that are common to all metrics in this message.
   */
  private def insertToStore(metric: Metric, globalTags: Map[String, String]) = {
    val timer = metricMeasurer.getTimer("com.daldatix.metrics.insertions").time()

    val result = metric match {
      case m: DoubleMetric => insertToTimeSeries(m, globalTags)
      case m: ComplexMetric => insertToJson(m, globalTags)
    }

    timer.stop()
    result
  }

  /**
   * Insert the metric to the time series store
   *
   * @param globalTags are tags that are common to all metrics in this message.
   */
  private def insertToTimeSeries(metric: DoubleMetric, globalTags: Map[String, String]): Try[Unit] = {
    try {
      // Global tags are appended last, so on a key clash the message-level value replaces the
      // metric's own tag.
      store.insertDouble(TagsMap(metric.tags ++ globalTags), metric.timeStamp, metric.value)
      Success(Unit)
    } catch {
      // Catching Exception keeps one bad metric from stopping the rest of the message; Errors
      // still propagate.
      case e: Exception => Failure(e)
    }
  }

  /**
   * Insert the metric to the json store
   *
   * @param globalTags are tags that are common to all metrics in this message.
   */
  private def insertToJson(metric: ComplexMetric, globalTags: Map[String, String]): Try[Unit] = {
    import org.json4s.native.JsonMethods._

    try {
      // The value is printed and re-parsed with json4s, so a parse error is reported like an
      // insert failure.
      store.insertJson(metric.tags ++ globalTags, metric.timeStamp, parse(metric.value.compactPrint))
      Success(Unit)
    } catch {
      case e: Exception => Failure(e)
    }
  }
}

object ServerMetricsStoreBridge {

  /**
   * Props for creating this actor.
   */
  def props(store: MetricStoreJavaAdapter,
            trendConverter: MetricToTrendableConverter,
            trendDao: BufferedTrendsDao,
            liveConfigurationTagsStore: LiveConfigurationTagsStore,
            devicesHeartbeatMonitor: DevicesHeartbeatMonitor,
            metricsFileWriter: MetricsFileWriter,
            metricMeasurer: MetricMeasurer): Props =
    // trendsStoreEnabled is not passed, so actors built here always write trends.
    Props(new ServerMetricsStoreBridge(store, trendConverter, trendDao, liveConfigurationTagsStore, devicesHeartbeatMonitor, metricsFileWriter, metricMeasurer))

  val name = "server-metrics-store-bridge"
}
