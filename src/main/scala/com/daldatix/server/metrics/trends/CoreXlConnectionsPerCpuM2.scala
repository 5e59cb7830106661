/*
 * Holds named double readings with iTime, dTime and expire, registered as CoreXlConnectionsPerCpu,
 * and overrides minValue and maxValue to give a range of 0 to 100.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType

@EntityType(name = "CoreXlConnectionsPerCpu")
case class CoreXlConnectionsPerCpuM2(data: List[(String, Double)],
                                     iTime: Long,
                                     dTime: Long,
                                     expire: Long) extends ParamDoubleM2 {

  override def minValue: Double = 0

  override def maxValue: Double = 100

  /**
   * Builds this concrete class, so a record made through ParamDoubleM2 keeps the 0 to 100 bounds.
   */
  override def createCombination(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long): ParamDoubleM2 = CoreXlConnectionsPerCpuM2(data, iTime, dTime, expire)
}
