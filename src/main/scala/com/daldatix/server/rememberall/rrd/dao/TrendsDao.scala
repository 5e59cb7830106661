/*
 * Declares the contract for storing and reading trend measurements. Writes go through add, which
 * reports failure as a Try. Reads list a device's trends, domains and data-source names, or fetch
 * trend points as RationalTrendData over a window set by a duration and an optional end time. The
 * listing methods mix Scala Seq and java.util.List results.
 */
package com.daldatix.server.rememberall.rrd.dao

import java.util

import com.daldatix.server.rememberall.base.implicits.{EntityBaseMeta, PaddedMeasurement}
import com.daldatix.server.rememberall.measurements.entities.base.{MeasurementVersion2Base, TrendBase}
import com.daldatix.server.rememberall.rrd.entities.RationalTrendData

import scala.concurrent.duration.Duration
import scala.util.Try

/**
  * Dao to access trends' data.
  */
trait TrendsDao {
  /**
    * Adds a measurements to trend.
    */
  def add(paddedMeasurement: PaddedMeasurement): Try[Unit]

  /**
    * Gets all available trends for a device.
    */
  def getDeviceTrends(deviceId: String, domainName: String): Seq[String]

  /**
    * Fetches trend's data.
    */
  def fetch[M <: MeasurementVersion2Base with TrendBase](meta: EntityBaseMeta,
                                                           measurementName: String,
                                                           subName: Option[String],
                                                           classifier: Option[String],
                                                           duration: Duration,
                                                           endTime: Option[Long]): Iterable[RationalTrendData]

  /**
   * Lists data-source names for a device within one domain, narrowed by the given class, as a Java
   * list.
   */
  def getAvailableDsNames(deviceId: String, domainName: String, clazz: Class[_]): util.List[String]

  /**
   * Lists a device's domains as a Java list; these are the values the other methods take as
   * domainName.
   */
  def getDomains(deviceId: String): util.List[String]

}
