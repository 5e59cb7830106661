/*
 * Keeps device tag sets in a SimpleMemoryTagsStore whose values are empty NoValue markers, and
 * answers tag queries through a SimpleMemoryTagsStoreDao built on that same store, so added
 * devices show up in queries at once.
 */
package com.daldatix.server.rules.data

import com.daldatix.apidata.metrics.GlobalTags
import com.daldatix.server.common.data.conditions._
import com.daldatix.server.common.data.{ TagsStoreDao, TagsStoreFailure }
import com.daldatix.server.rules.data.SimpleMemoryMetaDao.NoValue

object SimpleMemoryMetaDao {
  private class NoValue
}

class SimpleMemoryMetaDao(store: SimpleMemoryTagsStore[NoValue], tagsDao: SimpleMemoryTagsStoreDao) extends TagsStoreDao {

  private def this(store: SimpleMemoryTagsStore[NoValue]) = this (store, new SimpleMemoryTagsStoreDao(store))
  def this() = this (new SimpleMemoryTagsStore[NoValue]())

  def clear(): Unit = {
    store.clear()
  }

  @throws[IllegalArgumentException]
  def addDevice(deviceId: String, tags: Map[String, String]): Unit = {
    // Finds entries whose DeviceId tag equals deviceId; a failed lookup counts as no device.
    val deviceExists = selectTags(Set(GlobalTags.DeviceId), Equals(GlobalTags.DeviceId, deviceId), Set()).right.map { _.nonEmpty }.getOrElse(false)

    if(deviceExists) {
      throw new IllegalArgumentException(s"Device exists already. ID: $deviceId, tags: $tags")
    }

    // DeviceId is added last, so it replaces any DeviceId already present in tags.
    val fullTags = tags + (GlobalTags.DeviceId -> deviceId)
    store.put(fullTags, new NoValue)
  }

  override def selectTags(keys: Set[String], condition: TagsStoreCondition, optionalKeys: Set[String]): Either[TagsStoreFailure, Set[Map[String, String]]] = {
    tagsDao.selectTags(keys, condition, optionalKeys)
  }
}
