/*
 * Adds an asynchronous form of the metric store. Implementers supply Future-returning methods and
 * defaultTimeout, and the trait derives each synchronous method of TimeSeriesMetricStore by
 * blocking on the matching Future. insertJsonAsync has no blocking counterpart, and capacity is
 * left to implementers.
 */
package com.daldatix.timeseriesstore.db

import scala.concurrent._
import scala.concurrent.duration._
import spray.json.JsValue
import com.daldatix.server.common.data.conditions._

trait PersistentTimeSeriesMetricStore[A] extends TimeSeriesMetricStore[A] { 
  def defaultTimeout:FiniteDuration
  def insertAsync(tags: Map[String, String], timestamp: Long, value: A):Future[Unit]
  def insertJsonAsync(tags: Map[String, String], timestamp: Long, value: JsValue):Future[Unit]
  
  /**
   * Await.result blocks the calling thread, throws a TimeoutException once defaultTimeout passes,
   * and rethrows the exception of a failed future.
   */
  override def insert(tags: Map[String, String], timestamp: Long, value: A) = Await.result(insertAsync(tags, timestamp, value), defaultTimeout)

  def findAsync(condition: TagsStoreCondition, from: Long, until: Long, tagKeys: Set[String] = Set()):Future[Seq[DataPoints[A]]]
  def findLastAsync(condition: TagsStoreCondition, tagKeys: Set[String] = Set()):Future[Seq[DataPoints[A]]]
  override def find(condition: TagsStoreCondition, from: Long, until: Long, tagKeys: Set[String] = Set()) = Await.result(findAsync(condition, from, until, tagKeys), defaultTimeout)
  override def findLast(condition: TagsStoreCondition, tagKeys: Set[String] = Set()) = Await.result(findLastAsync(condition, tagKeys), defaultTimeout)
  
  /**
   * condition defaults to True, while optionalKeys must always be passed.
   */
  def fetchTagsDistinctValuesAsync(tagKeys: Set[String],condition: TagsStoreCondition = True, optionalKeys: Set[String]): Future[Set[Map[String, String]]]
  def getKeysAsync: Future[Set[String]]
  def getValuesAsync(key: String): Future[Set[String]]
  
  override def fetchTagsDistinctValues(tagKeys: Set[String],condition: TagsStoreCondition = True, optionalKeys: Set[String]) = Await.result(fetchTagsDistinctValuesAsync(tagKeys, condition, optionalKeys), defaultTimeout)
  override def getKeys = Await.result(getKeysAsync, defaultTimeout)
  override def getValues(key: String):Set[String] = Await.result(getValuesAsync(key), defaultTimeout)
}
