/*
 * Defines an immutable case class that pairs one Double reading with three Long fields.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType

/**
 * The entity name given here drops the class's M2 suffix.
 */
@EntityType(name="ConnectionsPerSecond")
case class ConnectionsPerSecondM2(
														 data: Double,
														 iTime: Long,
														 dTime: Long,
														 expire: Long
													 ) extends SimpleDoubleM2
