/*
 * Defines an immutable SimpleDoubleM2 record with a Double value and three Long fields.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType

/**
 * The entity name leaves off the trailing M2 of the class name.
 */
@EntityType(name="LoadAverageOneMinute")
case class LoadAverageOneMinuteM2(
															 data: Double,
															 iTime: Long,
															 dTime: Long,
															 expire: Long
														 ) extends SimpleDoubleM2
