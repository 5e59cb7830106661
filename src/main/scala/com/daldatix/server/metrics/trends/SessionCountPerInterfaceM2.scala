/*
 * Registers the SessionCountPerInterface entity as a ParamDoubleM2 of named double readings with a
 * lower bound of 0.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType

@EntityType(name="SessionCountPerInterface")
case class SessionCountPerInterfaceM2(data: List[(String,Double)], iTime: Long, dTime: Long, expire: Long) extends ParamDoubleM2 {
  /**
   * maxValue is not overridden, so the upper bound comes from ParamDoubleM2.
   */
  override def minValue = 0

  /**
   * Rebuilds as SessionCountPerInterfaceM2, so combined results keep this entity type.
   */
  override def createCombination(data: List[(String,Double)], iTime: Long, dTime: Long, expire: Long): ParamDoubleM2 = SessionCountPerInterfaceM2(data, iTime, dTime, expire)
}
