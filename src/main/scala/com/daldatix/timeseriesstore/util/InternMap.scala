package com.daldatix.timeseriesstore.util

import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps one canonical instance of equal values, with the time each was last interned.
 */
trait InternMap[K] {

  /**
   * Returns the instance held for a value equal to k, holding k itself if there is none.
   */
  def intern(k: K): K

  /**
   * Drops every value whose last intern time fails keep.
   */
  def retain(keep: Long => Boolean): Unit
}

object InternMap {
  def concurrent[K <: AnyRef](initialCapacity: Int): InternMap[K] = new ConcurrentInternMap[K](initialCapacity)
}

class ConcurrentInternMap[K <: AnyRef](initialCapacity: Int) extends InternMap[K] {
  private final class Entry(val value: K, @volatile var timestamp: Long)

  private val values = new ConcurrentHashMap[K, Entry](initialCapacity)

  override def intern(k: K): K = {
    val now = System.currentTimeMillis()
    val existing = values.putIfAbsent(k, new Entry(k, now))
    if (existing eq null) k
    else {
      existing.timestamp = now
      existing.value
    }
  }

  override def retain(keep: Long => Boolean): Unit = {
    val iter = values.values().iterator()
    while (iter.hasNext) {
      if (!keep(iter.next().timestamp)) iter.remove()
    }
  }
}
