/*
 * Immutable records describing one metric's series of points for a device and customer, with
 * optional names and tags.
 */
package com.daldatix.apidata.trends

final case class TrendDTO(deviceId: String,
                       customerId: String,
                       vsName: Option[String],
                       identifier: Option[String],
                       metricName: String,
                       points: Seq[Point],
                       tags: Option[Map[String, String]])

/**
 * One sample, pairing a Long timestamp with a Double value.
 */
final case class Point(timestamp: Long, value: Double)
