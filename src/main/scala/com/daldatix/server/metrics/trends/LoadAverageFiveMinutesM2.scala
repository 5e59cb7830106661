/*
 * Defines a case class that holds a Double value and three Long fields as a SimpleDoubleM2.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType

/**
 * The annotated name is the class name without M2.
 */
@EntityType(name="LoadAverageFiveMinutes")
case class LoadAverageFiveMinutesM2(
															 data: Double,
															 iTime: Long,
															 dTime: Long,
															 expire: Long
														 ) extends SimpleDoubleM2
