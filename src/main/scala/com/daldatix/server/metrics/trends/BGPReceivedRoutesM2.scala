/*
 * Holds a list of named double readings with iTime, dTime and expire, registered under the entity
 * name BGPReceivedRoutes.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType

@EntityType(name = "BGPReceivedRoutes")
case class BGPReceivedRoutesM2(data: List[(String, Double)],
                               iTime: Long,
                               dTime: Long,
                               expire: Long) extends ParamDoubleM2 {

  /**
   * Builds this same case class, so a record made through ParamDoubleM2 keeps this concrete type
   * and its entity name.
   */
  override def createCombination(data: List[(String, Double)], iTime: Long, dTime: Long, expire: Long): ParamDoubleM2 = BGPReceivedRoutesM2(data, iTime, dTime, expire)
}
