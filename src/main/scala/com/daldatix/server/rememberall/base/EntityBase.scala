package com.daldatix.server.rememberall.base

trait EntityBase extends DaldatixEntity {
  def dTime: Long
}

object EntityBase {
  /**
   * Field-name key for dTime, kept beside DaldatixEntity.DaldatixTime for iTime.
   */
  val DeviceTime = "dTime"
}
