/*
 * Registers the OsMemory entity as a ParamDoubleM2 of named double readings, bounded from 0 to
 * 100.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType

@EntityType(name="OsMemory")
case class OsMemoryM2(data: List[(String,Double)], iTime: Long, dTime: Long, expire: Long) extends ParamDoubleM2 {
  override def minValue = 0

  override def maxValue = 100.0

  /**
   * Rebuilds as OsMemoryM2, so combined results keep this entity type and its bounds.
   */
  override def createCombination(data: List[(String,Double)], iTime: Long, dTime: Long, expire: Long): ParamDoubleM2 = OsMemoryM2(data, iTime, dTime, expire)
}
