/*
 * A ParamDoubleM2 record registered under the entity name NetworkInterfaceRxBits, holding labelled
 * double values plus three long fields, with zero as its minimum value.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType
import com.daldatix.server.rememberall.measurements.entities.base.DeriveDST

@EntityType(name = "NetworkInterfaceRxBits")
case class NetworkInterfaceRxBitsM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) extends ParamDoubleM2 {
  override val dataSourceType = DeriveDST()

  override def minValue = 0.0

  /**
   * Builds a fresh instance of this class from the given fields, so combinations made through
   * ParamDoubleM2 keep this entity type.
   */
  override def createCombination(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long): ParamDoubleM2 = new NetworkInterfaceRxBitsM2(data, iTime, dTime, expire)
}
