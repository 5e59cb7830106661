package com.daldatix.timeseriesstore.model

/**
 * A single value of the series identified by tags, at timestamp (ms).
 */
case class DataPoint[T](tags: Map[String, String], timestamp: Long, value: Option[T]) extends LazyTaggedItem
