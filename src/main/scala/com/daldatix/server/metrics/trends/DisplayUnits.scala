package com.daldatix.server.metrics.trends

/**
 * The units a trend is shown in; Measurement uses DisplayUnits as its unit field.
 */
sealed abstract class DisplayUnits(val displayName: String) {
  override def toString: String = displayName
}

object DisplayUnits {
  case object Number extends DisplayUnits("number")
  case object Percentage extends DisplayUnits("percentage")
  case object Bytes extends DisplayUnits("bytes")
  case object Bits extends DisplayUnits("bits")
}
