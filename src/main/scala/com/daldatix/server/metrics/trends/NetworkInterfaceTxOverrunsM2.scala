/*
 * Measurement entity of string-keyed doubles and three Long fields, stored under the entity name
 * NetworkInterfaceTxOverruns.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType
import com.daldatix.server.rememberall.measurements.entities.base.DeriveDST

@EntityType(name = "NetworkInterfaceTxOverruns")
case class NetworkInterfaceTxOverrunsM2(data: List[(String, Double)],
                          iTime: Long,
                          dTime: Long,
                          expire: Long) extends ParamDoubleM2 {
  /**
   * Rebuilds this same class from the given fields, so instances made through the ParamDoubleM2
   * contract keep the TxOverruns type and entity name.
   */
  override def createCombination(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long): ParamDoubleM2 = NetworkInterfaceTxOverrunsM2(data, iTime, dTime, expire)
  override def minValue: Double = 0
  override val dataSourceType = DeriveDST()
}
