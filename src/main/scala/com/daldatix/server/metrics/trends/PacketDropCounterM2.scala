/*
 * Metric entity registered as "PacketDropCounter", holding string-keyed double samples with iTime,
 * dTime and expire. Like the transmitted-bytes entity, it overrides dataSourceType and minValue
 * from ParamDoubleM2.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType
import com.daldatix.server.rememberall.measurements.entities.base.DeriveDST

@EntityType(name = "PacketDropCounter")
case class PacketDropCounterM2(data: List[(String, Double)],
                               iTime: Long,
                               dTime: Long,
                               expire: Long)
    extends ParamDoubleM2 {
  /**
   * Uses DeriveDST instead of the inherited data source type.
   */
  override val dataSourceType = DeriveDST()
  /**
   * Sets this metric's minValue to 0.0.
   */
  override def minValue: Double = 0.0
  /**
   * Rebuilds a PacketDropCounterM2, so combined values keep these overrides and this entity type.
   */
  override def createCombination(data: List[(String, Double)],
                                 iTime: Long,
                                 dTime: Long,
                                 expire: Long): ParamDoubleM2 = PacketDropCounterM2(data, iTime, dTime, expire)
}
