/*
 * Adapts an RrdFs store to TrendsDao by forwarding each call to it. Before writing, add pulls an
 * optional classifier and a mapper class hint from the entity, and it writes only trend entities.
 * Reads pass straight through, except that data-source names are converted to a Java list. close
 * closes the wrapped RrdFs, so this DAO should not be used after it.
 */
package com.daldatix.server.rememberall.rrd.dao

import java.io.Closeable
import java.util

import com.daldatix.server.rememberall.base.implicits._
import com.daldatix.server.rememberall.measurements.entities.base.{Classifier, MeasurementVersion2Base, TrendBase}
import com.daldatix.server.rememberall.rrd.entities.RationalTrendData
import com.daldatix.server.rememberall.rrdfs.RrdFs

import scala.concurrent.duration.Duration
import scala.util.{Success, Try}
import scala.collection.JavaConverters._

/**
  * Dao for [[TrendBase]] objects.
  */
class TrendsDaoImpl(dao: RrdFs) extends TrendsDao with Closeable {
  /**
    * Adds a measurements to trend.
    */
  override def add(paddedMeasurement: PaddedMeasurement): Try[Unit] = {
    // A Classifier entity supplies its classifier, and Option turns a null classifier into None.
    // Any other entity gives None.
    val classifier = paddedMeasurement.entity match {
      case c: Classifier =>
          Option(c.classifier)
      case _ =>
        None
    }

    // Only trend measurements are stored; anything else is silently accepted
    paddedMeasurement.entity match {
      // Trend entities are written with their meta, a class hint and the classifier. The Try from
      // RrdFs is returned unchanged, so write failures reach the caller.
      case t: TrendBase =>
        dao.add(
          t,
          paddedMeasurement.meta,
          MeasurementsMapperClassHints.hintFor(t),
          classifier)
      case _ =>
        Success(Unit)
    }
  }

  /**
    * Gets all available trends for a device.
    */
  override def getDeviceTrends(deviceId: String, domainName: String): Seq[String] = {
    // Returns the RRD names RrdFs reports for this device and domain.
    dao.getAvailableRrds(deviceId, domainName)
  }

  /**
    * Fetches trend's data.
    */
  override def fetch[M <: MeasurementVersion2Base with TrendBase]
  (meta: EntityBaseMeta,
   measurementName: String,
   subName: Option[String],
   classifier: Option[String],
   duration: Duration,
   endTime: Option[Long]): Iterable[RationalTrendData] = {
    // RrdFs locates the trend from the meta, measurement name, optional sub-name and classifier,
    // then reads the requested window.
    dao.fetchWithName(meta, measurementName, subName, classifier, duration, endTime)
  }

  override def getDomains(deviceId: String): util.List[String] = {
    dao.getDomains(deviceId)
  }

  override def getAvailableDsNames(deviceId: String, domainName: String, clazz: Class[_]): util.List[String] = {
    // asJava adapts the Scala collection from RrdFs to the java.util.List the interface requires.
    dao.getAvailableDsNames(deviceId, domainName, clazz).asJava
  }

  override def close(): Unit = {
    // Closes the RrdFs passed to the constructor, which ends its use by any other holder too.
    dao.close()
  }
}
