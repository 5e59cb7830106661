/*
 * Batches trend measurements per device into fixed-length time windows before writing them to a
 * TrendsDao. add keeps one DeviceBuffer per device id in a concurrent map. MultipleTrends entities
 * are held in that buffer, and everything else goes straight to the delegate. When a measurement's
 * time reaches the end of the current window, flushBuffer merges the held measurements through
 * combineMeasurements and combineData, writes the results and clears the set. The window then
 * restarts at that time. A window is flushed only by a later add for the same device.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.metrics.trends.BufferedTrendsDao.DeviceBuffer
import com.daldatix.server.rememberall.base.implicits.PaddedMeasurement
import com.daldatix.server.rememberall.measurements.entities.base._
import com.daldatix.server.rememberall.rrd.dao.TrendsDao
import com.daldatix.server.rememberall.rrdfs.RrdFs
import com.typesafe.scalalogging.StrictLogging

import scala.collection.concurrent.TrieMap

class BufferedTrendsDao(delegateDao: TrendsDao) extends StrictLogging {
  private val buffer: TrieMap[String, DeviceBuffer] = TrieMap()

  /**
   * Window length, compared directly against the time passed to add, so it must share that unit.
   */
  val bufferSize = RrdFs.DefaultStepInSeconds * RrdFs.millisInSecond

  def add(measurement: PaddedMeasurement, time: Long): Unit = {
    val deviceId = measurement.meta.deviceId

    // A new device starts with currentTime 0, so its first measurement at time >= bufferSize
    // flushes an empty set and opens the first window.
    val deviceBuffer = buffer.getOrElseUpdate(deviceId, DeviceBuffer.empty(deviceId))

    // Windows are flush-then-start: the measurement that crosses the boundary is buffered into the
    // new window. A timestamp equal to currentTime + bufferSize starts the next window.
    if (time >= deviceBuffer.currentTime + bufferSize) {
      flushBuffer(deviceBuffer)
      deviceBuffer.currentTime = time
    }

    measurement.entity match {
      case _: MultipleTrends =>
        deviceBuffer.measurements add measurement
      case _ =>
        delegateDao
          .add(measurement)
          .recover {
            case t: Throwable =>
              logger.debug(
                s"Failed to insert measurements into the trends store. Measurement: $measurement",
                t
              )
          }
    }
  }

  private def flushBuffer(buffer: DeviceBuffer): Unit = {
    combineMeasurements(buffer.measurements.toSet, buffer.currentTime)
      .foreach(
        combined =>
          delegateDao
            .add(combined)
            .recover {
              case t: Throwable =>
                logger.info(
                  s"Failed to insert combined-measurements into the trends store. device-id: ${buffer.deviceId}, measurements: $combined",
                  t
                )
          }
      )

    // Cleared once the writes have been issued, so the next window starts empty even if some
    // writes failed.
    buffer.measurements.clear()
  }

  private def combineMeasurements(measurements: Set[PaddedMeasurement], time: Long): Set[PaddedMeasurement] = {
    for {
      ((clazz, meta), ms) <- measurements.groupBy(m => (m.entity.getClass, m.meta))
      combinedData <- combineData(ms.map(_.entity), time, clazz)
    } yield PaddedMeasurement(combinedData, meta)
  }.toSet

  private def combineData(
      data: Set[MeasurementVersion2Base],
      time: Long,
      clazz: Class[_]
  ): Option[ParamDoubleM2] = {
    // Only ParamDoubleM2 kinds can be combined; any other class returns None and is dropped from
    // the flush.
    if (classOf[ParamDoubleM2].isAssignableFrom(clazz)) {
      // One value per key, the latest, since a trend file holds one data source per key.
      val combinedData = data.toList.sortBy(_.iTime).flatMap(_.asInstanceOf[ParamDoubleM2].data).toMap.toList
      // groupBy never yields an empty group, so head exists, and the window start stamps the
      // combination. For example, {a→1} at iTime 1 and {a→3, b→2} at iTime 2 give {a→3, b→2}.
      Some(data.head.asInstanceOf[ParamDoubleM2].createCombination(combinedData, time, time, 0))
    } else {
      None
    }
  }
}

object BufferedTrendsDao {

  object DeviceBuffer {
    def empty(deviceId: String) = DeviceBuffer(deviceId, scala.collection.mutable.Set(), 0)
  }

  case class DeviceBuffer(deviceId: String,
                          measurements: scala.collection.mutable.Set[PaddedMeasurement],
                          var currentTime: Long)

}
