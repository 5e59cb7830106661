/*
 * Entities expose iTime, and the companion holds its field-name key.
 */
package com.daldatix.server.rememberall.base

trait DaldatixEntity {
  def iTime: Long
}

object DaldatixEntity {
  val DaldatixTime = "iTime"
}
