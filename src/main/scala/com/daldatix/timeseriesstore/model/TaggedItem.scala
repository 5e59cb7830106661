package com.daldatix.timeseriesstore.model

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

import com.daldatix.timeseriesstore.util.InternMap

/**
 * An item identified by its tags; equal tags give an equal id.
 */
trait TaggedItem {
  def id: String

  def tags: Map[String, String]
}

object TaggedItem {
  private val idInterner = InternMap.concurrent[String](1000000)

  /**
   * The SHA-1 of the tags sorted by key, as hex, so the same tags always give the same id.
   */
  def computeId(tags: Map[String, String]): String = {
    val str = tags.toSeq.sortBy(_._1).map { case (k, v) => s"$k=$v" }.mkString(",")
    val hash = MessageDigest.getInstance("SHA-1").digest(str.getBytes(StandardCharsets.UTF_8))
    idInterner.intern(hash.map("%02x".format(_)).mkString)
  }

  /**
   * Drops interned ids whose last use fails keep.
   */
  def retain(keep: Long => Boolean): Unit = idInterner.retain(keep)
}

/**
 * A tagged item whose id is computed from its tags on first use.
 */
trait LazyTaggedItem extends TaggedItem {
  lazy val id: String = TaggedItem.computeId(tags)
}
