/*
 * Case class tagged NATConnections, holding a list of String-to-Double pairs and three Long
 * values, built on ParamDoubleM2.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType

@EntityType(name = "NATConnections")
case class NATConnectionsM2(override val data: List[(String, Double)], override val iTime: Long, override val dTime: Long, expire: Long) extends ParamDoubleM2 {
  /**
   * Builds this same class rather than another ParamDoubleM2, so results keep the NATConnections
   * tag.
   */
  override def createCombination(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long): ParamDoubleM2 = NATConnectionsM2(data, iTime, dTime, expire)
}
