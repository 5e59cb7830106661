/*
 * A ParamDoubleM2 measurement holding label-to-Double pairs plus three Long times, registered
 * under the entity name NetworkInterfaceRxPackets with a DeriveDST source type and a minimum of 0.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType
import com.daldatix.server.rememberall.measurements.entities.base.DeriveDST

@EntityType(name = "NetworkInterfaceRxPackets")
case class NetworkInterfaceRxPacketsM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) extends ParamDoubleM2 {
  override val dataSourceType = DeriveDST();

  override def minValue: Double = 0
  
  /**
   * Rebuilds as this same class, so a combined result keeps its NetworkInterfaceRxPackets entity
   * annotation.
   */
  override def createCombination(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long): ParamDoubleM2 = {
    NetworkInterfaceRxPacketsM2(data, iTime, dTime, expire)
  }	
}
