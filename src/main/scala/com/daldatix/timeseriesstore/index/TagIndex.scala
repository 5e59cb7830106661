/*
 * Declares the operations of an index of tagged items: lookup by id or tag condition, listing tag
 * keys and values, projecting tags, and updating or removing items by id.
 */
package com.daldatix.timeseriesstore.index

import com.daldatix.server.common.data.conditions._
import com.daldatix.timeseriesstore.model.TaggedItem

import scala.collection.immutable

trait TagIndex[A <: TaggedItem] {

  def searchByIds(ids: String*): immutable.Seq[A]

  def search(condition: TagsStoreCondition): immutable.Seq[A]

  def searchTags(keys: Set[String], condition: TagsStoreCondition, optionalKeys: Set[String]): Set[Map[String, String]]

  def keySet: Set[String]

  def valueSet(key: String): Set[String]

  def size: Int

  def update(items: A*): Unit

  def remove(ids: String*): immutable.Seq[A]

  def removeAll(): Unit

}
