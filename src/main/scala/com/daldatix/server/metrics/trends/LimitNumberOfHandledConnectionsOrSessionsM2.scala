/*
 * Immutable case-class record holding one Double value, two overridden Long fields and an expire
 * Long.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType

@EntityType(name = "LimitNumberOfHandledConnectionsOrSessions")
case class LimitNumberOfHandledConnectionsOrSessionsM2(override val data: Double,
	override val iTime: Long,
	override val dTime: Long,
	expire: Long) extends SimpleDoubleM2
