/*
 * Builds the live configuration of a device as a set of display values. For each live-config key
 * registered for the device, collectElements queries a time-series store for the latest matching
 * points. The converter then groups those elements by display name into flat or nested values,
 * formatting the points with the formatter paired with that store. generateNG runs this over both
 * stores and adds an OS version entry taken from device tags, while the deprecated generate path
 * builds the older DeviceConfigValue types.
 */
package com.daldatix.server.liveconfiguration

import com.daldatix.apidata.metrics.{ GlobalTags, LiveConfigTags, Metric }
import com.daldatix.server.common.data.conditions.{ And, Equals, TagsStoreCondition }
import com.daldatix.server.deviceintegration.dataobjects._
import com.daldatix.server.devices.dao.DevicesDao
import com.daldatix.timeseriesstore.db.TimeSeriesMetricStore
import com.daldatix.timeseriesstore.model.LazyTaggedItem
import org.json4s.JsonAST.JValue

import scala.collection.JavaConverters._

class LiveConfigurationGenerator(timeSeriesStore: TimeSeriesMetricStore[Double],
  snapshotsStore: TimeSeriesMetricStore[JValue],
  timeSeriesFormatter: MetricFormatter[Double],
  snapshotsFormatter: MetricFormatter[JValue],
  liveConfigurationTagsStore: LiveConfigurationTagsStore,
  deviceService: DevicesDao) {

  /**
   * The three parts are unioned as sets, so equal entries collapse. A device with no OS tag, no
   * keys and no stored points yields an empty set.
   */
  def generateNG(deviceId: String): Set[LiveConfigValue] = {

    val osElement = getOperationSystemData(deviceId).getOrElse(Set.empty)
    val timeSeriesElements = collectNG(deviceId, timeSeriesStore, timeSeriesFormatter)
    val snapshotsElements = collectNG(deviceId, snapshotsStore, snapshotsFormatter)

    osElement ++ timeSeriesElements ++ snapshotsElements
  }

  /**
   * Yields None when the device is not found or has no "os.version" tag, and generateNG treats
   * both cases as no OS entry.
   */
  private def getOperationSystemData(deviceId: String): Option[Set[LiveConfigValue]] = {
    deviceService.findDeviceById(deviceId).flatMap(device => {
      device.tags.get(LiveConfigurationGenerator.OS_VERSION).map(osVersion => {
        Set[LiveConfigValue](LiveConfigSimpleValue("OS Version", osVersion))
      })
    })
  }

  private def collectNG[A, B <: LazyTaggedItem](deviceId: String,
    store: TimeSeriesMetricStore[A],
    formatter: MetricFormatter[A]): Set[LiveConfigValue] = {

    convertToDeviceConfigNG(formatter, collectElements(deviceId, store))
  }

  private def convertToDeviceConfigNG[A](formatter: MetricFormatter[A], elements: Set[LiveConfigElement[A]]): Set[LiveConfigValue] = {
    // A name becomes a flat value only when exactly one element carries it and that element has no
    // identity keys, such as a single "Firmware" element with no identity tags. Any other name
    // becomes a hierarchical value.
    def isSimpleElement(group: Set[LiveConfigElement[A]]) = group.size == 1 && group.head.identityKeys.isEmpty

    elements.groupBy(_.name).map {
      case (name, groupedByName) =>
        if (isSimpleElement(groupedByName))
          LiveConfigSimpleValue(name, formatter.format(groupedByName.head.points))
        else {
          // Each distinct identity name becomes one child, formatted from the points of the first
          // element in that identity group. For example, two "Disk" elements with identity names
          // "C" and "D" give a "Disk" value with children "C" and "D".
          val subValues = groupedByName.groupBy(_.identityName).map {
            case (title, groupedByIdentity) =>
              LiveConfigSimpleValue(title, formatter.format(groupedByIdentity.head.points))
          }.toSet[LiveConfigValue]
          LiveConfigHierarchicalValue(name, subValues)
        }
    }.toSet
  }

  @Deprecated
  def generate(deviceId: String): Set[DeviceConfigValue] = {
    collect(deviceId, timeSeriesStore, timeSeriesFormatter) ++ collect(deviceId, snapshotsStore, snapshotsFormatter)
  }

  @Deprecated
  def generateAsJava(deviceId: String): java.util.Set[DeviceConfigValue] = {
    generate(deviceId).asJava
  }

  @Deprecated
  private def collect[A, B <: LazyTaggedItem](deviceId: String,
    store: TimeSeriesMetricStore[A],
    formatter: MetricFormatter[A]): Set[DeviceConfigValue] = {

    convertToDeviceConfig(formatter, collectElements(deviceId, store))
  }

  private def collectElements[A, B <: LazyTaggedItem](deviceId: String, store: TimeSeriesMetricStore[A]): Set[LiveConfigElement[A]] = {
    // Every query is limited to points flagged as live configuration for this device.
    val globalCondition: TagsStoreCondition = Equals(LiveConfigTags.LIVE_CONFIG_TAG, "true") &* Equals(GlobalTags.DeviceId, deviceId)

    liveConfigurationTagsStore.getLiveConfigKeys(deviceId).flatMap { key =>
      // Builds one equality condition for each identity tag of the key, which is combined below
      // with the metric name of the key.
      val tagsCondition = And(key.identityTags.map { case (k, v) => Equals(k, v) }.toSeq, true)
      val condition = tagsCondition &* globalCondition &* Equals(Metric.MetricNameTag, key.metricName)

      // A key with no stored point contributes nothing. The name of the element comes from the
      // display-name tag of the point and falls back to "No Name".
      store.findLast(condition).map(points => LiveConfigElement(points.tags.getOrElse(LiveConfigurationGenerator.DISPLAY_NAME_TAG, LiveConfigurationGenerator.DEFAULT_DISPLAY_NAME), points, key.identityTags.keySet))
    }
  }

  @Deprecated
  private def convertToDeviceConfig[A](formatter: MetricFormatter[A], elements: Set[LiveConfigElement[A]]): Set[DeviceConfigValue] = {
    elements.groupBy(_.name).flatMap {
      case (name, groupedByName) =>
        if (groupedByName.size == 1 && groupedByName.head.identityKeys.isEmpty) {
          // This is actually a simple config value
          Iterable(new DeviceConfigSimpleValue(name, false, formatter.format(groupedByName.head.points)))
        } else {
          // This is a hierarchical config value
          // Each identity is a "section"
          groupedByName.groupBy(_.identityName).map {
            case (identity, groupedByIdentity) =>
              // Unlike the NG path, every element in an identity group becomes its own unnamed
              // entry in the section.
              val l = groupedByIdentity.map(element => new DeviceConfigSimpleValue("", true, formatter.format(element.points))).toArray[DeviceConfigValue]
              new DeviceConfigHierarchialValue(name, identity, l)
          }
        }
    }.toSet
  }
}

object LiveConfigurationGenerator {
  private val DISPLAY_NAME_TAG = "display-name"
  private val DEFAULT_DISPLAY_NAME = "No Name"
  private val OS_VERSION = "os.version"
}
