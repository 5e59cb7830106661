package com.daldatix.server.liveconfiguration

import com.daldatix.apidata.metrics.LiveConfigTags._
import com.daldatix.apidata.metrics.{ GlobalTags, Metric }

import scala.collection.mutable

object LiveConfigurationTagsStore {
  lazy val store = new LiveConfigurationTagsStore

  def getStore = {
    store
  }
}

/**
 * Stores, per device, the tags of metrics that are marked for live configuration.
 */
class LiveConfigurationTagsStore {

  private val deviceToTags = mutable.Map[String, mutable.Set[LiveConfigKey]]()

  def insert(tags: Map[String, String]) = {
    // Only the exact string "true" counts. Tag sets without a device id or metric name are
    // dropped.
    if (tags.get(LIVE_CONFIG_TAG).contains("true")) {
      // This metric tag set is marked for live configuration!
      tags.get(GlobalTags.DeviceId) foreach { deviceId =>
        insertMetricTags(tags, deviceId)
      }
    }
  }

  /**
   * Returns an immutable copy; an unknown device yields an empty set.
   */
  def getLiveConfigKeys(deviceId: String): Set[LiveConfigKey] = deviceToTags.synchronized {
    deviceToTags.getOrElse(deviceId, mutable.Set()).toSet
  }

  private def insertMetricTags(tags: Map[String, String], deviceId: String) = {
    tags.get(Metric.MetricNameTag) foreach { metricName =>
      // Names may be split by comma or pipe, so "a,b|c" gives {a, b, c}. Names missing from tags
      // simply don't appear.
      val identityTagsKeys = tags.get(IDENTITY_TAGS_TAG).map(_.split("[,|]").toSet).getOrElse(Set())
      val identityTags = tags.filterKeys(identityTagsKeys.contains)

      deviceToTags.synchronized {
        val deviceStore = deviceToTags.getOrElseUpdate(deviceId, mutable.Set())
        // Being a set, a repeated metric name with identical identity tags is stored once.
        deviceStore.add(LiveConfigKey(metricName, identityTags))
      }
    }
  }
}

/**
 *  Key class for the set of tags associated with a metric that are marked for live configuration
 */
case class LiveConfigKey(
  metricName:   String,
  identityTags: Map[String, String]
)
