/*
 * Keeps tagged items in memory and answers tag-condition queries through inverted indexes, under a
 * readers-writer lock. Each item sits at a slot in allItems. idToIndex maps ids to slots, while
 * keyOnly and keyValue map tag keys and key-value pairs to sets of slots. A query resolves its
 * condition tree to a set of slots and then reads the items at those slots. Removals leave dead
 * slots behind until their count passes maxRemovedItems; the whole index is then rebuilt from the
 * surviving items.
 */
package com.daldatix.timeseriesstore.index

import com.daldatix.server.common.data.conditions._
import com.daldatix.timeseriesstore.model.TaggedItem
import com.daldatix.utils.common.concurrency.ReadersWriterLockHelper

import scala.collection.immutable
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

class MemoryTagIndex[A <: TaggedItem](maxRemovedItems: Int) extends TagIndex[A] with ReadersWriterLockHelper {

  /**
   * Slot storage: a slot stays filled after its item is removed, so the slot sets keep pointing at
   * the same positions until a rebuild.
   */
  private val allItems = ArrayBuffer[A]()
  private val idToIndex = mutable.Map[String, Int]()
  /**
   * Slots of live items; True and Not conditions are evaluated against this set.
   */
  private val allIndexes = mutable.Set[Int]()

  private val keyOnly = mutable.Map[String, mutable.Set[Int]]()
  private val keyValue = mutable.Map[String, mutable.Map[String, mutable.Set[Int]]]()

  @volatile private var removedItems = 0

  override def searchByIds(ids: String*): immutable.Seq[A] = read {
    idToIndex.filterKeys(key => ids.contains(key)).values.toList.map(allItems(_))
  }

  override def search(condition: TagsStoreCondition): immutable.Seq[A] = read {
    searchIndexes(condition.withoutRedundancies).toList.map(allItems(_))
  }

  override def searchTags(keys: Set[String], condition: TagsStoreCondition, optionalKeys: Set[String]): Set[Map[String, String]] = {
    def matchingKey(key: String): Boolean = {
      keys.contains(key) || optionalKeys.contains(key)
    }

    // Items must carry every key in keys, while optionalKeys only widen the projection. For
    // example, keys {host}, optional {dc} and tags host=a, dc=x, env=p give Map(host -> a, dc ->
    // x). Empty projections are dropped.
    if (keys.isEmpty && optionalKeys.isEmpty) Set.empty else read {
      val keysConditions = And(keys.map(Exists).toSeq, nonRedundantHint = true)
      val items = search(condition & keysConditions)
      items.map(_.tags.filterKeys(matchingKey).view.force).toSet - Map.empty
    }
  }

  override def keySet: Set[String] = read {
    keyOnly.keySet.toSet
  }

  override def valueSet(key: String): Set[String] = read {
    keyValue.getOrElse(key, mutable.Map()).keySet.toSet
  }

  override def size: Int = read {
    idToIndex.size
  }

  override def update(items: A*): Unit = write {
    val (existingItems, newItems) = items.partition(entity => idToIndex.keySet.contains(entity.id))

    // The partition saw only ids indexed before this call, so a new id repeated in one call is
    // added on its first occurrence and updated on later ones, keeping one slot per id.
    newItems.foreach(item => if (idToIndex.contains(item.id)) updateItem(item) else addItem(item))
    existingItems.foreach(updateItem)
  }

  override def remove(ids: String*): immutable.Seq[A] = write {
    val existingItemsIndexes = ids.distinct.flatMap(key => idToIndex.get(key))
    val existingItems = existingItemsIndexes.map(allItems(_))

    removedItems += existingItems.size
    // For example, with maxRemovedItems 2, a third removal since the last reset triggers a rebuild
    // that packs the surviving items into fresh slots from 0.
    if (removedItems > maxRemovedItems) {
      // Too many stale slots accumulated: rebuild the index from the remaining items
      val itemsToKeep = (allIndexes -- existingItemsIndexes.toSet).toSeq.map(allItems(_))
      removeAll()
      update(itemsToKeep: _*)
    } else {
      existingItems.foreach(item => {
        val index = idToIndex(item.id)
        idToIndex.remove(item.id)
        allIndexes.remove(index)
        removeTags(item.tags, index)
      })
    }
    existingItems.toList
  }

  override def removeAll(): Unit = write {
    allItems.clear()
    idToIndex.clear()
    allIndexes.clear()
    keyOnly.clear()
    keyValue.clear()
    removedItems = 0
  }

  private def searchIndexes(condition: TagsStoreCondition): mutable.Set[Int] = {
    def empty = mutable.Set.empty[Int]

    // Appends the smaller set into a copy of the larger one.
    def add(setA: mutable.Set[Int], setB: mutable.Set[Int]): mutable.Set[Int] = if (setA.size > setB.size) setA ++ setB else setB ++ setA

    // Starts from the smallest set so later intersections stay small; it needs a non-empty input,
    // which both callers ensure.
    def intersect(sets: Seq[mutable.Set[Int]]): mutable.Set[Int] = sets.sortBy(_.size).reduceLeft((intersected, next) => intersected.intersect(next))

    def collectPositives(conditions: Seq[TagsStoreCondition]): Seq[TagsStoreCondition] = conditions.filterNot(_.isInstanceOf[Not])

    def collectNegatives(conditions: Seq[TagsStoreCondition]): Seq[TagsStoreCondition] = conditions.collect { case Not(negative) => negative }

    condition match {
      case True => allIndexes
      case False => empty

      case Equals(key, value) => keyValue.getOrElse(key, mutable.Map()).getOrElse(value, empty)
      case Exists(key) => keyOnly.getOrElse(key, empty)

      case Not(negative) => allIndexes -- searchIndexes(negative)

      case Or(conditions) =>
        val positives = collectPositives(conditions)
        val positiveSet = positives.map(searchIndexes).foldLeft(empty)(add)

        val negatives = collectNegatives(conditions)
        // By De Morgan, the union of Not(a) and Not(b) is everything outside the intersection of a
        // and b, so all negated members cost one intersection and one complement.
        val negativeSet = if (negatives.isEmpty) empty else allIndexes -- intersect(negatives.map(searchIndexes))

        add(positiveSet, negativeSet)

      case And(conditions) =>
        val positives = collectPositives(conditions)
        // With only negated members, the conjunction starts from every live slot and subtracts
        // each negated match.
        val positiveSet = if (positives.isEmpty) allIndexes else intersect(positives.map(searchIndexes))

        val negatives = collectNegatives(conditions)
        negatives.foldLeft(positiveSet)((folded, negative) => folded -- searchIndexes(negative))
    }
  }

  private def addItem(item: A): Unit = {
    // New slots always go at the end, and vacated slots are not reused before a rebuild.
    val index = allItems.size

    allItems.append(item)
    idToIndex.put(item.id, index)
    allIndexes.add(index)
    addTags(item.tags, index)
  }

  private def updateItem(item: A): Unit = {
    val index = idToIndex(item.id)

    val oldItem = allItems(index)
    allItems.update(index, item)

    // Tag sets are rebuilt only when the tags change, so a replacement with equal tags touches
    // only its slot.
    if (item.tags != oldItem.tags) {
      removeTags(oldItem.tags, index)
      addTags(item.tags, index)
    }
  }

  private def addTags(tags: Map[String, String], index: Int): Unit = {
    tags.foreach(pair => {
      val key = pair._1
      val value = pair._2

      keyOnly.getOrElseUpdate(key, scala.collection.mutable.Set()).add(index)
      keyValue.getOrElseUpdate(key, scala.collection.mutable.Map()).getOrElseUpdate(value, scala.collection.mutable.Set()).add(index)
    })
  }

  /**
   * Empty slot sets and value maps are dropped, so keySet and valueSet report only tags that some
   * live item still carries.
   */
  private def removeTags(tags: Map[String, String], index: Int): Unit = {
    def removeKey(key: String) = {
      val indexes = keyOnly.getOrElse(key, mutable.Set.empty)
      indexes.remove(index)
      if (indexes.isEmpty)
        keyOnly.remove(key)
    }

    def removeKeyValue(key: String, value: String) = {
      val keyIndexes = keyValue.getOrElse(key, mutable.Map.empty)
      val valueIndexes = keyIndexes.getOrElse(value, mutable.Set.empty)

      valueIndexes.remove(index)
      if (valueIndexes.isEmpty) {
        keyIndexes.remove(value)
        if (keyIndexes.isEmpty)
          keyValue.remove(key)
      }
    }

    tags.foreach(pair => {
      val key = pair._1
      val value = pair._2

      removeKey(key)
      removeKeyValue(key, value)
    })
  }

}
