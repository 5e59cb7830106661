/*
 * Adapts a MemoryDevicesDao to the TagsStoreDao interface by wrapping its condition-based tag
 * lookup in Right, so this lookup never reports a TagsStoreFailure.
 */
package com.daldatix.server.rules.data

import com.daldatix.server.common.data.conditions.{ True, TagsStoreCondition }
import com.daldatix.server.common.data.{ TagsStoreFailure, TagsStoreDao }
import com.daldatix.server.devices.dao.MemoryDevicesDao

class MemoryMetaDao(dao: MemoryDevicesDao) extends TagsStoreDao {
  override def selectTags(keys: Set[String], condition: TagsStoreCondition = True, optionalKeys: Set[String] = Set[String]()): Either[TagsStoreFailure, Set[Map[String, String]]] =
    Right(dao.getTagsByCondition(keys, condition, optionalKeys))
}
