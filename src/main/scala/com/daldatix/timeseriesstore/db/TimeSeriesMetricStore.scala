/*
 * Declares the synchronous contract of a tag-indexed time-series store: writing single values
 * keyed by tags and timestamp, and querying ranges, latest points, tag keys and values through a
 * TagsStoreCondition.
 */
package com.daldatix.timeseriesstore.db

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.server.common.data.conditions._

trait TimeSeriesMetricStore[A] { 
  def insert(tags: Map[String, String], timestamp: Long, value: A): Unit
  
  def find(condition: TagsStoreCondition, from: Long, until: Long, tagKeys: Set[String]):Seq[DataPoints[A]]
  def findLast(condition: TagsStoreCondition, tagKeys: Set[String] = Set()):Seq[DataPoints[A]]
  def fetchTagsDistinctValues(tagKeys: Set[String], condition: TagsStoreCondition = True, optionalKeys: Set[String]):Set[Map[String,String]]
  def getKeys:Set[String]
  def getValues(key: String):Set[String]
  def capacity: TimeSpan
}
