/*
 * Builds JsonBlockStoreItem values through one shared concurrent InternMap. create returns
 * whatever that map hands back, and retain prunes both the map and TaggedItem's state.
 */
package com.daldatix.timeseriesstore.db

import com.daldatix.timeseriesstore.model.{LazyTaggedItem, TaggedItem}
import com.daldatix.timeseriesstore.util.InternMap
import org.json4s.JValue

object JsonBlockStoreItem {
  private val metricInterner = InternMap.concurrent[JsonBlockStoreItem](1000000)

  def create(tags: Map[String, String], blocks: BlockStore[JValue]): JsonBlockStoreItem = {
    val m = new JsonBlockStoreItem(tags, blocks)
    metricInterner.intern(m)
  }

  /**
   * TaggedItem and the interner get the same predicate, so both prune under one rule.
   */
  def retain(keep: Long => Boolean): Unit = {
    TaggedItem.retain(keep)
    metricInterner.retain(keep)
  }
}

case class JsonBlockStoreItem(tags: Map[String, String], blocks: BlockStore[JValue]) extends LazyTaggedItem
