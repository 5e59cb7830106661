package com.daldatix.server.liveconfiguration

import com.daldatix.timeseriesstore.db.DataPoints

/**
 * Every identity key must be in points.tags, since identityName looks it up without a default.
 */
case class LiveConfigElement[A](name: String, points:DataPoints[A], identityKeys: Set[String]) {
  // identity name: sorted identity keys, each joined with its tag value by "-", separated by spaces
  def identityName = identityKeys.toSeq.sorted.map(key => s"${key}-${points.tags(key)}").mkString(" ")
}
