/*
 * Carries labelled double readings and three long time fields as the ParamDoubleM2 entity type
 * TemperatureSensorLimit.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall._

@EntityType(name = "TemperatureSensorLimit")
case class TemperatureSensorLimitM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) extends ParamDoubleM2 {

  /**
   * The declared range is 0 to 100, the same bounds the two usage entities declare.
   */
  override def minValue: Double = 0

  override def maxValue: Double = 100

  /**
   * Copy replaces all four fields, so the combined value keeps this class and its entity name.
   */
  override def createCombination(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long): ParamDoubleM2 = copy(data = data, iTime = iTime, dTime = dTime, expire = expire)
}
