/*
 * Holds up to three timed readings of one tagged metric, where only the newest is required, and
 * names string-map value shapes for one row or many rows.
 */
package com.daldatix.server.common.data

/**
 * The middle and oldest readings are optional, so a snapshot can hold just one value.
 */
case class Snapshot[A](
						mostRecent: TimedSnapshotValue[A],
						middle: Option[TimedSnapshotValue[A]],
						oldest: Option[TimedSnapshotValue[A]],
						tags: MetricTags)

object Snapshot {
	type SingleDimension = Map[String, String]
	type MultiDimension = Seq[SingleDimension]
	type SingleDimensionSnapshot = Snapshot[SingleDimension]
	type MultiDimensionSnapshot = Snapshot[MultiDimension]
}

final case class TimedSnapshotValue[A](timestamp: Long, firstSeen: Long, value: A)
