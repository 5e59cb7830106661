/*
 * Same shape as the limit record: a Double value, two overridden Long fields and an expire Long.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType

@EntityType(name = "TotalNumberOfHandledConnectionsOrSessions")
case class TotalNumberOfHandledConnectionsOrSessionsM2(override val data: Double,
	override val iTime: Long,
	override val dTime: Long,
	expire: Long) extends SimpleDoubleM2
