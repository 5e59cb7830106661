/*
 * Wraps a tag index so that updates and removals are queued and reach the wrapped index only when
 * flush is called, while every read goes straight to it. Until then, searches do not see queued
 * changes. flush drains the entries the queue held when it started, keeps only the last change per
 * item id, and sends the removals and then the updates to the wrapped index in one call each.
 */
package com.daldatix.timeseriesstore.index

import java.util.concurrent.LinkedBlockingQueue

import com.daldatix.server.common.data.conditions.TagsStoreCondition
import com.daldatix.timeseriesstore.index.BatchUpdateTagIndex.{IndexModification, RemoveItem, UpdateItem}
import com.daldatix.timeseriesstore.model.TaggedItem

import scala.collection.immutable.Seq
import scala.collection.mutable
import scala.collection.JavaConverters._

import scala.reflect.ClassTag

class BatchUpdateTagIndex[A <: TaggedItem: ClassTag](delegateIndex: TagIndex[A]) extends TagIndex[A] {

  private val pendingModifications = new LinkedBlockingQueue[IndexModification[A]]()

  override def searchByIds(ids: String*): Seq[A] = delegateIndex.searchByIds(ids :_*)

  override def keySet: Set[String] = delegateIndex.keySet

  override def valueSet(key: String): Set[String] = delegateIndex.valueSet(key)

  override def size: Int = delegateIndex.size

  override def search(condition: TagsStoreCondition): Seq[A] = delegateIndex.search(condition)

  override def searchTags(keys: Set[String], condition: TagsStoreCondition, optionalKeys: Set[String]): Set[Map[String, String]] = delegateIndex.searchTags(keys, condition, optionalKeys)

  override def update(items: A*): Unit = pendingModifications.addAll(items.map(UpdateItem(_)).asJava)

  override def remove(ids: String*): Seq[A] = {
    pendingModifications.addAll(ids.map(RemoveItem).asJava)
    // Removal is deferred, so no removed items are known yet to return.
    Seq.empty
  }

  override def removeAll(): Unit = {
    // The queue is cleared first so that changes queued before the wipe are not applied afterwards
    // by a later flush.
    pendingModifications.clear
    delegateIndex.removeAll
  }

  def flush(): Unit = {
    // The size is taken once, so entries added during the flush wait for the next one.
    val numOfModifications = pendingModifications.size
    val itemsToUpdate = mutable.Map.empty[String, A]
    val itemsToRemove = mutable.Set.empty[String]

    for(_ <- 1 to numOfModifications) {
      // Poll all modifications from queue
      pendingModifications.remove() match {
        // The last change per id wins: update a, remove a, update a leaves a only in
        // itemsToUpdate.
        case UpdateItem(item) =>
          itemsToUpdate.put(item.id, item)
          itemsToRemove.remove(item.id)
        case RemoveItem(itemId) =>
          itemsToUpdate.remove(itemId)
          itemsToRemove.add(itemId)
      }
    }

    delegateIndex.remove(itemsToRemove.toSeq :_*)
    delegateIndex.update(itemsToUpdate.values.toSeq :_*)
  }
}

object BatchUpdateTagIndex {
  sealed private trait IndexModification[+A]
  private case class UpdateItem[A](newItem: A) extends IndexModification[A]
  private case class RemoveItem(id: String) extends IndexModification[Nothing]
}
