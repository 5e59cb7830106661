/*
 * Builds block-store items and passes each through a shared concurrent intern map, so equal items
 * can share one instance; retain prunes TaggedItem and that map with one predicate.
 */
package com.daldatix.timeseriesstore.db

import com.daldatix.timeseriesstore.model._
import com.daldatix.timeseriesstore.util.InternMap

case class TSBlockStoreItem(tags: Map[String, String], blocks: BlockStore[Double]) extends LazyTaggedItem

object TSBlockStoreItem {
  
 private val metricInterner = InternMap.concurrent[TSBlockStoreItem](1000000)
 
 def create(tags: Map[String, String], blocks: BlockStore[Double]) = {
   val m = TSBlockStoreItem(tags, blocks)
   // Callers get the interned result, not m itself.
   metricInterner.intern(m)
 }
 
   def retain(keep:Long => Boolean) = {
     TaggedItem.retain(keep)
     metricInterner.retain(keep)
   }
}
