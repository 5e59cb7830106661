/*
 * Case class tagged NATConnectionsLimit, holding a list of String-to-Double pairs and three Long
 * values, built on ParamDoubleM2.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType

@EntityType(name = "NATConnectionsLimit")
case class NATConnectionsLimitM2(override val data: List[(String, Double)], override val iTime: Long, override val dTime: Long, expire: Long) extends ParamDoubleM2 {
  /**
   * Returns a new NATConnectionsLimitM2, so values built here keep this class and its entity tag.
   */
  override def createCombination(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long): ParamDoubleM2 = NATConnectionsLimitM2(data, iTime, dTime, expire)
}
