/*
 * Holds one device's metric points, with an optional identifier, vs name and extra tags.
 */
package com.daldatix.server.metrics

import com.daldatix.apidata.trends.Point

case class DecryptedTrend(deviceId: String, customerId: String, vsName: Option[String], identifier: Option[String], metricName: String, points: Seq[Point], tags: Map[String, String] = Map())
