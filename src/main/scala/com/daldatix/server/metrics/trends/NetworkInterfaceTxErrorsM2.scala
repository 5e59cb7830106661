/*
 * A ParamDoubleM2 measurement of label-to-Double pairs with three Long times, stored under entity
 * name NetworkInterfaceTxErrors, using a DeriveDST source type and 0 as its minimum value.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType
import com.daldatix.server.rememberall.measurements.entities.base.DeriveDST

@EntityType(name = "NetworkInterfaceTxErrors")
case class NetworkInterfaceTxErrorsM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) extends ParamDoubleM2 {
  override val dataSourceType = DeriveDST()
  
  override def minValue: Double = 0
  
  /**
   * Returns this concrete type rather than another ParamDoubleM2 subtype, so combined data stays a
   * NetworkInterfaceTxErrors entity.
   */
  override def createCombination(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long): ParamDoubleM2 = {
    NetworkInterfaceTxErrorsM2(data, iTime, dTime, expire)
  }
}
