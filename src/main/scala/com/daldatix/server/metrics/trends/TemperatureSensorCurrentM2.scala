/*
 * Holds a list of sensor-name and Double temperature pairs with three Long fields, declares a 0 to
 * 100 value range, and builds combinations by copying itself.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType

/**
  * Captures the temperatures of sensors, labeled by sensor name
  */
@EntityType(name = "TemperatureSensorCurrent")
case class TemperatureSensorCurrentM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) extends ParamDoubleM2 {
  override def minValue: Double = 0

  override def maxValue: Double = 100

  /**
   * Building through copy keeps the result a TemperatureSensorCurrentM2 with its annotation,
   * rather than a generic ParamDoubleM2.
   */
  override def createCombination(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long): ParamDoubleM2 = copy(data = data, iTime = iTime, dTime = dTime, expire = expire)
}
