/*
 * Holds one Double reading plus three Long fields, registered through EntityType under the name
 * LoadAverageFifteenMinutes.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType

@EntityType(name = "LoadAverageFifteenMinutes")
case class LoadAverageFifteenMinutesM2(data: Double, iTime: Long, dTime: Long, expire: Long) extends SimpleDoubleM2
