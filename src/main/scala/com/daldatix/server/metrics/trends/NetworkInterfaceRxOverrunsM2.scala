/*
 * Holds named double readings registered as NetworkInterfaceRxOverruns, overriding dataSourceType
 * with DeriveDST and minValue with 0, while maxValue is left as ParamDoubleM2 defines it.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType
import com.daldatix.server.rememberall.measurements.entities.base
import com.daldatix.server.rememberall.measurements.entities.base.DeriveDST

@EntityType(name = "NetworkInterfaceRxOverruns")
case class NetworkInterfaceRxOverrunsM2(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long) extends ParamDoubleM2 {

  /**
   * Being a val, it is built once when each record is constructed.
   */
  override val dataSourceType: base.DeriveDST = DeriveDST()

  override def minValue: Double = 0

  /**
   * Builds this class, so a new record keeps DeriveDST and the zero minimum.
   */
  override def createCombination(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long): ParamDoubleM2 = NetworkInterfaceRxOverrunsM2(data, iTime, dTime, expire)
}
