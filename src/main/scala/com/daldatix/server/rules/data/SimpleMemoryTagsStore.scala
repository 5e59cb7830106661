/*
 * Holds tagged values in a mutable set and filters them with TagsStoreCondition trees. get ANDs
 * the caller's condition with an Exists check for each requested key, then evaluates that tree
 * recursively against each entry.
 */
package com.daldatix.server.rules.data

import com.daldatix.server.common.data.conditions._

import scala.collection.mutable

class SimpleMemoryTagsStore[A] {

  private val store = mutable.Set.empty[TaggedEntry[A]]

  def clear(): Unit = {
    store.clear()
  }

  /**
   * Entries are case-class values, so putting equal tags and an equal value twice keeps a single
   * entry.
   */
  def put(tags: Map[String, String], value: A): Unit = {
    store.add(TaggedEntry(tags, value))
  }

  def get(tagKeys: Set[String], condition: TagsStoreCondition): Set[TaggedEntry[A]] = {
    store.filter(doesEntryMatch(_, tagKeys, condition)).toSet
  }

  def contains(tags: Map[String, String]): Boolean = {
    store.exists(_.tags == tags)
  }

  private def doesEntryMatch(entry: TaggedEntry[A], keys: Set[String], condition: TagsStoreCondition): Boolean = {
    // every requested key must exist on the entry
    val keysExistCond = keys.foldLeft[TagsStoreCondition](True)((c, f) => And(c, Exists(f)))
    doesEntryMatch(entry, And(condition, keysExistCond).withoutRedundancies)
  }

  private def doesEntryMatch(entry: TaggedEntry[A], condition: TagsStoreCondition): Boolean = {
    condition match {
      case True => true
      case False => false
      case Exists(k) => entry.tags.contains(k)
      case Equals(k, v) => entry.tags.get(k).contains(v)
      case Not(cond) => !doesEntryMatch(entry, cond)
      // Empty And is true and empty Or below is false; each checks its head, short-circuits, then
      // recurses on the tail until the list is empty.
      case And(cs) =>
        if(cs.isEmpty) {
          true
        } else {
          doesEntryMatch(entry, cs.head) && doesEntryMatch(entry, And(cs.tail))
        }
      case Or(cs) =>
        if(cs.isEmpty) {
          false
        } else {
          doesEntryMatch(entry, cs.head) || doesEntryMatch(entry, Or(cs.tail))
        }
    }
  }
}

case class TaggedEntry[A](tags: Map[String, String], value: A)
