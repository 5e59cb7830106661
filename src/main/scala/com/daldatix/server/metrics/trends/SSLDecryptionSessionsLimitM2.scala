/*
 * Case class tagged SSLDecryptionSessionsLimit, holding one Double and three Long values, built on
 * SimpleDoubleM2.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType

@EntityType(name = "SSLDecryptionSessionsLimit")
case class SSLDecryptionSessionsLimitM2(override val data: Double, override val iTime: Long, override val dTime: Long, expire: Long) extends SimpleDoubleM2
