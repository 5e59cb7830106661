/*
 * Single-Double gauge measurement stored under entity name TotalArpEntries, inheriting the hourly
 * trend settings.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType

@EntityType(name = "TotalArpEntries")
case class TotalArpEntriesM2(data: Double, iTime: Long, dTime: Long, expire: Long) extends SimpleDoubleM2
