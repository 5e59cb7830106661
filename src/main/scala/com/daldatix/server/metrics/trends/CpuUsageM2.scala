/*
 * Carries a list of labelled double readings and three long time fields as the ParamDoubleM2
 * entity type CpuUsage.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall._

@EntityType(name = "CpuUsage")
case class CpuUsageM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) extends ParamDoubleM2 {

  override def minValue: Double = 0

  override def maxValue: Double = 100

  /**
   * Replaces every field through copy, so the result stays a CpuUsageM2.
   */
  override def createCombination(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long): ParamDoubleM2 = copy(data = data, iTime = iTime, dTime = dTime, expire = expire)
}
