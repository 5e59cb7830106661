/*
 * Metric entity registered under the type name "DnsResponseTime", holding string-keyed double
 * samples with iTime, dTime and expire; ParamDoubleM2 supplies all its other behaviour.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType

@EntityType(name = "DnsResponseTime")
case class DnsResponseTimeM2(data: List[(String, Double)],
                             iTime: Long,
                             dTime: Long,
                             expire: Long)
    extends ParamDoubleM2 {
  /**
   * Builds a DnsResponseTimeM2 rather than a bare ParamDoubleM2, so combined values keep this
   * entity type.
   */
  override def createCombination(data: List[(String, Double)],
                                 iTime: Long,
                                 dTime: Long,
                                 expire: Long): ParamDoubleM2 = DnsResponseTimeM2(data, iTime, dTime, expire)
}
