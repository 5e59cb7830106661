package com.daldatix.server.metrics.trends

/**
 * Declares no members; Measurement uses DisplayUnits as its unit field.
 */
object DisplayUnits
