/*
 * Answers tag queries from a SimpleMemoryTagsStore, trimming each match to the requested and
 * optional keys; empty results are dropped, and equal ones merge into one entry of the result set.
 */
package com.daldatix.server.rules.data

import com.daldatix.server.common.data.conditions.TagsStoreCondition
import com.daldatix.server.common.data.{ TagsStoreFailure, TagsStoreDao }

class SimpleMemoryTagsStoreDao(store: SimpleMemoryTagsStore[_]) extends TagsStoreDao {

  override def selectTags(keys: Set[String], condition: TagsStoreCondition, optionalKeys: Set[String]): Either[TagsStoreFailure, Set[Map[String, String]]] = {
    val tagsSet = store.get(keys, condition).map { _.tags.filterKeys(k => keys.contains(k) || optionalKeys.contains(k))}.filter(_.nonEmpty)
    Right(tagsSet)
  }
}
