/*
 * Measurement entity of string-keyed doubles and three Long fields, stored under the entity name
 * NetworkInterfaceRxDropped.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType
import com.daldatix.server.rememberall.measurements.entities.base.DeriveDST

@EntityType(name = "NetworkInterfaceRxDropped")
case class NetworkInterfaceRxDroppedM2(data: List[(String, Double)],
                          iTime: Long,
                          dTime: Long,
                          expire: Long) extends ParamDoubleM2 {
  /**
   * Rebuilds this same class from the given fields, so instances created through the ParamDoubleM2
   * contract keep the RxDropped type and entity name.
   */
  override def createCombination(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long): ParamDoubleM2 = NetworkInterfaceRxDroppedM2(data, iTime, dTime, expire)
  override def minValue: Double = 0
  override val dataSourceType = DeriveDST()
}
