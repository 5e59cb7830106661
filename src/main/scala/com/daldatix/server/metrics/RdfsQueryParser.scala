/*
 * Pulls one key's value out of a tags-store condition, accepting only an And whose children
 * contain an Equals on that key and throwing ServiceException otherwise.
 */
package com.daldatix.server.metrics

import com.daldatix.server.common.data.conditions.{And, Equals, TagsStoreCondition}
import com.daldatix.utils.common.rest.ServiceException

object RdfsQueryParser {
  val DOMAIN_ID = "domain-id"
  val DEVICE_ID = "device-id"
}

class RdfsQueryParser {

  def getValueFromQuery(query: TagsStoreCondition, selectedKey: String): String = {
    query match {
      case and: And => {
        val results = and.conditions.collect({
          case equals: Equals if equals.key == selectedKey => equals.value
        })
        // If several Equals share the key, the first in condition order wins; children of other
        // types are skipped.
        if (results.isEmpty) throw new ServiceException(s"$selectedKey key not found on query")
        else results.head
      }
      case _ => throw new ServiceException("cannot handle query")
    }
  }
}
