/*
 * Metric entity registered as "NetworkInterfaceTxBytes", holding string-keyed double samples with
 * iTime, dTime and expire. Besides createCombination, it overrides dataSourceType and minValue
 * from ParamDoubleM2.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType
import com.daldatix.server.rememberall.measurements.entities.base.DeriveDST

@EntityType(name = "NetworkInterfaceTxBytes")
case class NetworkInterfaceTxBytesM2(data: List[(String, Double)],
                                     iTime: Long,
                                     dTime: Long,
                                     expire: Long)
    extends ParamDoubleM2 {
  /**
   * Replaces the inherited data source type with DeriveDST.
   */
  override val dataSourceType = DeriveDST()
  /**
   * Sets this metric's minValue to 0.0.
   */
  override def minValue: Double = 0.0
  /**
   * Returns the same concrete class, so combined values keep both overrides above and this entity
   * type.
   */
  override def createCombination(data: List[(String, Double)],
                                 iTime: Long,
                                 dTime: Long,
                                 expire: Long): ParamDoubleM2 = NetworkInterfaceTxBytesM2(data, iTime, dTime, expire)
}
