/*
 * Immutable case-class record of one Double value, two overridden Long fields and an expire Long.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType

/**
 * The entity name is the class name without its M2 suffix.
 */
@EntityType(name = "TotalSSLDecryptionSessions")
case class TotalSSLDecryptionSessionsM2(override val data: Double,
                                        override val iTime: Long,
                                        override val dTime: Long,
                                        expire: Long) extends SimpleDoubleM2
