/*
 * Wraps a tag map in a Map of its own type: get, iterator, + and - all go to the wrapped map, and
 * + and - return plain Maps, not TagsMaps.
 */
package com.daldatix.apidata.metrics

/**
 * The tags of a metric.
 */
class TagsMap(tags: Map[String, String]) extends Map[String, String] {
  override def get(key: String): Option[String] = tags.get(key)

  override def iterator: Iterator[(String, String)] = tags.iterator

  override def +[V1 >: String](kv: (String, V1)): Map[String, V1] = tags + kv

  override def -(key: String): Map[String, String] = tags - key
}

object TagsMap {
  def apply(tags: Map[String, String]): TagsMap = new TagsMap(tags)
}
